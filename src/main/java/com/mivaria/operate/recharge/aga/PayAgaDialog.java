/*
 * Shows a notice dialog whose title, body, optional buttons and optional detail link all come from
 * a PayAgaModel built from the JSON passed in. Label taps in the title and body come back through
 * onFinished and are passed to ALabelSupport with the owner activity. The detail link opens either
 * the vending app or a full-screen HTML page. While the dialog is open it is registered as a user
 * observer on OperateProvider, and any notification it receives dismisses it; dismissal
 * unregisters it again.
 */
package com.mivaria.operate.recharge.aga;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class PayAgaDialog extends ActionDialog implements AlListener<String>, Observer {

    public final PayAgaModel model;

    public PayAgaDialog(Activity activity, JSONObject data) {
        super(activity, new AbsDialog
                .Builder()
                .layout(Res.layout("thee_ope_anti_aga_dialog"))
                .width(Res.dimen("thee_dialog_width_normal")));
        this.model = new PayAgaModel(data);

        // A flag that is off gives that button empty text, and both buttons do nothing but dismiss
        // the dialog.
        builder.negativeButton(model.showNegative ? Html.fromHtml(model.negativeText) : "",
                (DialogInterface.OnClickListener) (dialog1, which) -> dialog1.dismiss())
                .positiveButton(model.showPositive ? Html.fromHtml(model.positiveText) : "",
                        (DialogInterface.OnClickListener) (dialog1, which) -> dialog1.dismiss());

        setCanceledOnTouchOutside(false);
        // Set here because the label and detail handlers later pass getOwnerActivity() on.
        setOwnerActivity(activity);

        // Paired with the removal in the dismiss listener below, so the provider stops notifying a
        // closed dialog.
        OperateProvider.getInstance().addUserObserver(this);
        setOnDismissListener((DialogInterface.OnDismissListener) dialog -> OperateProvider.getInstance().removeUserObserver(this));
    }

    @Override
    public void initViews() {
        Spanned negative = Html.fromHtml(model.negativeText);
        Spanned positive = Html.fromHtml(model.positiveText);
        String title = model.title;
        String content = model.content;

        // Checks the raw texts, not the show flags, so a button hidden by its flag whose text is
        // non-empty still counts as present and the extra 20dp bottom padding is skipped.
        if (TextUtils.isEmpty(negative) && TextUtils.isEmpty(positive)) {
            View fl = findViewById(Res.id("thee_ope_aga_id_fll_parent"));
            fl.setPadding(0, 0, 0, Res.dip2px(20.0F));
        }
        AlignTextView atv_title = (AlignTextView) findViewById(Res.id("thee_ope_aga_id_atv_title"));
        atv_title.setAlignText(title, Res.color("thee_ope_color_666666"), 4.0F, 15);

        AlignTextView atv_content = (AlignTextView) findViewById(Res.id("thee_ope_aga_id_atv_content"));
        atv_content.setAlignText(content, Res.color("thee_ope_color_888888"), 3.0F, 12);

        LinearLayout ll = (LinearLayout) findViewById(Res.id("thee_ope_aga_id_ll_atv_content"));
        // Empty content hides the box, but the padding and background below are applied either
        // way.
        if (TextUtils.isEmpty(content)) {
            ll.setVisibility(View.GONE);
        }
        ll.setPadding(Res.dip2px(14.0F), Res.dip2px(4.0F), Res.dip2px(14.0F), Res.dip2px(14.0F));
        ll.setBackgroundResource(Res.drawable("thee_ope_shape_r4_gray"));

        atv_title.setOnALabelClick(this);
        atv_content.setOnALabelClick(this);

        TextView tv_details = ((TextView) findViewById(Res.id("thee_ope_aga_id_tv_detail")));
        // The link appears only if the model allows it and it has a target: a positive detail id
        // or a non-empty URL.
        if (model.showDetail && (model.detailId > 0 || !TextUtils.isEmpty(model.detailUrl))) {
            tv_details.setText(Res.getString(Res.string("thee_ope_pay_aga_label_details")));
            View detail = findViewById(Res.id("thee_ope_aga_id_ll_detail"));
            detail.setVisibility(View.VISIBLE);

            detail.setOnClickListener(v -> openDetail(getOwnerActivity(), model.detailUrl, model.detailId));
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }

    /**
     * Prefers the vending app when it supports the route action and the id is positive, and
     * otherwise falls back to the URL. Example: subId 7 with the action unsupported and an empty
     * URL ends in the error toast, while subId 0 with a URL opens the HTML page.
     */
    public final void openDetail(Activity context, String url, int subId) {
        if (AlChecker.isActionSupported("com.ssbq.vending.action.ROUTE", "com.ssbq.vending") &&
                subId > 0) {
            // Written to a static field shared by every caller before the launch.
            EventId.EventAttribute.vendingFrom = Res.getString(Res.string("thee_ope_vending_app_from_recharge_anti"));
            new VendingAppAction()
                    .setExternalTraceRes(Res.string("thee_ope_vending_app_from_recharge_anti"))
                    .setPostDetailIntent(subId)
                    .startOrDownload(context);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
            return;
        }
        HtmlFragment.Creator()
                .clazz(HtmlFullScreenFragment.class)
                .url(url)
                .navigation(1)
                .start(context, OperateActivity.class);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any change announced by the provider closes the dialog, and the argument is not
        // examined.
        dismiss();
    }
}
