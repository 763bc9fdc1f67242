/*
 * Shows a coupon offer dialog built from a CouponDialogModel and routes its button actions. The
 * constructor records the coupon ids and the total coupon count in the shared static
 * EventId.EventAttribute fields used for reporting, and registers the dialog as a user observer.
 * dismiss removes that observer, and any LoginStatus notification closes the dialog. The get and
 * description buttons first dismiss the dialog, then pass the model's action keyword to
 * handleClick, which opens a user center dialog, shows a toast or starts the vending app.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CouponDialog extends AbsDialog implements Observer {

    /**
     * Public and final so that subclasses and the click handlers read the same model that was used
     * for the event attributes.
     */
    public final CouponModel.CouponDialogModel model;

    public CouponDialog(Activity activity, Builder builder, CouponModel.CouponDialogModel model) {
        super(activity, builder.theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
        this.model = model;
        // Null entries are skipped, so the ids and the count cover only real items: counts 2 and 1
        // on two items give couponNum 3.
        List<String> couponIds = new ArrayList<>();
        int couponNum = 0;
        for (int i = 0; i < this.model.items.size(); i++){
            if(this.model.items.get(i) != null){
                couponIds.add(String.valueOf(this.model.items.get(i).id));
                couponNum += this.model.items.get(i).count ;
            }
        }
        // These are static fields, so each new dialog overwrites the values left by the previous
        // one; List.toString gives a bracketed, comma-separated list.
        EventId.EventAttribute.couponIds = couponIds.toString();
        EventId.EventAttribute.couponNum = couponNum;
        // handleClick relies on getOwnerActivity to find this activity when it opens the user
        // center or starts the vending app.
        setOwnerActivity(activity);
        // Paired with removeUserObserver in dismiss; until the dialog is dismissed, update can
        // still close it.
        OperateProvider.getInstance().addUserObserver(this);
    }


    @Override
    public void onInit() {
        setupContent();
    }

    /**
     * Every button path and update go through here, so the observer is removed however the dialog
     * closes.
     */
    public void dismiss() {
        super.dismiss();
        OperateProvider.getInstance().removeUserObserver(this);
    }

    @Override
    public void initViews() {
        setText(Res.id("thee_ope_id_btn_coupon_new_get_desc"), model.descButtonText);
        setText(Res.id("thee_ope_id_btn_coupon_get"), model.getButtonText);
        // Set again in the get click handler, so the report carries this dialog's text even if
        // another dialog changed the shared field in between.
        EventId.EventAttribute.couponButtonText = model.getButtonText;
        setVisible(Res.id("thee_ope_id_iv_coupon_close"), this.model.closeVisible);
        setOnClick(Res.id("thee_ope_id_btn_coupon_get"), v -> {
            // A failure while dismissing is only logged, so the action and the report below still
            // run.
            try {
                dismiss();
            } catch (Throwable e) {
                AlLog.e(e, "this is a coupon created exception: %s", e.getMessage());
            }
            // Runs after dismiss, so a user center dialog opened here is not covered by this one.
            handleClick(this.model.getAction);
            EventId.EventAttribute.couponButtonText = model.getButtonText;
            EventReport.reportCouponGet();
        });
        // Closes the dialog without running any action and without a report.
        setOnClick(Res.id("thee_ope_id_iv_coupon_close"), v -> {
            dismiss();
        });
        //优惠券中心的跳转
        setOnClick(Res.id("thee_ope_id_btn_coupon_new_get_desc"), v -> {
            dismiss();
            handleClick(this.model.descAction);
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            dismiss();
        }
    }


    /**
     * The argument is an action keyword, not a link; keywords that match no case do nothing.
     */
    public void handleClick(final String url) {
        switch (url) {
            // 打开优惠券中心
            case "close_to_coupon":
            case "close_to_mycoupon": {
                // Closes any user center that is already open, so only the one created below is
                // shown.
                UserCenterNewHandler.dismissUserCenter(getOwnerActivity());
                // "close_to_coupon" opens the coupon center page; "close_to_mycoupon" opens the
                // user's own coupon page from the same config.
                final UserCenterDialog userCenter = new UserCenterDialog(getOwnerActivity(), "close_to_coupon".equals(url) ? OperateProvider.getInstance().getConfigModel().userCenterUrls.coupon : OperateProvider.getInstance().getConfigModel().userCenterUrls.myCoupon) {
                    @Override
                    public void cancel() {
                        super.cancel();
                        // Tells the floating button controller when the user center hides or
                        // shows, so the controller can track that source.
                        OperateProvider.getInstance().getFabController().onShowSourceHidden(FabController.ShowSource.USER_CENTER);
                    }

                    @Override
                    public void show() {
                        super.show();
                        OperateProvider.getInstance().getFabController().onShowSourceShown(FabController.ShowSource.USER_CENTER);
                    }
                };
                userCenter.show();
                break;
            }

            // 领取成功, 提示用户
            case "close_get":
                ActivityExt.toast(Res.string("thee_ope_account_coupon_dialog_get_success"));
                break;

            //跳转到优惠券center
            case "jump-to-post-coupon":
                // The attribution attributes are set before the launch so that events raised
                // during the launch carry this source.
                EventId.EventAttribute.vendingAppFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_coupon_dialog"));
                EventId.EventAttribute.couponPopFrom = Res.getString(Res.string("thee_ope_event_id_coupon_pop_sdk_out"));
                new VendingAppAction()
                        .setExternalTraceRes(Res.string("thee_ope_vending_app_from_coupon_pop"))
                        .setCouponCenterIntent()
                        .startOrDownload(getOwnerActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Paints the text with a vertical gradient from y=0 to y=textSize; for example, with 48px text
     * the first color is at the top, the second reaches y=48, and CLAMP keeps the second color
     * below that. If the view is not found, nothing happens.
     */
    public void applyGradientText(int viewId, int fromColor, int toColor) {
        TextView textView = findViewById(viewId);
        if (textView == null) {
            return;
        }
        final float textSize = textView.getPaint().getTextSize();
        final Shader shader = new LinearGradient(
                0,
                0,
                0,
                textSize,
                Res.getColor(fromColor),
                Res.getColor(toColor),
                Shader.TileMode.CLAMP);
        textView.getPaint().setShader(shader);
        // Forces a redraw so the new shader takes effect.
        textView.invalidate();
    }
}
