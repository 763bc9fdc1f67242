/*
 * Entry point for the newer automatic coupon popup. NewCouponModel adds left and right title
 * strings, which it reads from the ext JSON "title" array. NewCouponDialog extends CouponDialog:
 * it sets the titles, paints the right title with a gradient, lists the items in a grid that
 * switches to a compact three-column style above two items, and reports the show. show2 builds the
 * dialog in the current activity from CouponProvider's loaded model.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.widget.GridView;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlAdapter;
import com.mivaria.operate.support.app.AbsDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新版自动优惠券弹窗入口
 */
public class NewCoupon {

    public static class NewCouponModel extends CouponModel.CouponDialogModel {
        public String titleLeft;
        public String titleRight;

        /**
         * Index 0 fills the left title and index 1 the right one; org.json's optString returns an
         * empty string when an index is missing, so a one-element array leaves titleRight empty.
         */
        @Override public void parse(JSONObject json) {
            super.parse(json);
            if (this.ext != null) {
                JSONArray titles = this.ext.optJSONArray("title");
                if (titles != null) {
                    titleLeft = titles.optString(0);
                    titleRight = titles.optString(1);
                }
            }
        }
    }

    public static class NewCouponDialog extends CouponDialog {

        /**
         * Called only from this dialog's close button; it is the listener that CouponProvider
         * passes to show2.
         */
        public final AlListener<Void> listener;
        public final NewCouponModel model2;

        /**
         * super.initViews runs first, so the base buttons are set up before the close button is
         * registered again below.
         */
        @Override public void initViews() {
            super.initViews();
            setText(Res.id("thee_ope_id_tv_coupon_dialog_title_left"), model2.titleLeft);
            setText(Res.id("thee_ope_id_tv_coupon_dialog_title_right"), model2.titleRight);
            applyGradientText(
                    Res.id("thee_ope_id_tv_coupon_dialog_title_right"),
                    Res.color("thee_ope_coupon_title_new_auto_start"),
                    Res.color("thee_ope_coupon_title_new_auto_end"));
            ((CouponExpandedLayout) findViewById(Res.id("thee_ope_coupon_new_fl"))).setMaxHeight(Res.dimen("thee_ope_coupon_new_auto_max_height"));
            GridView gvList = findViewById(Res.id("thee_ope_coupon_new_gv_list"));
            // 优惠券1-2条为普通样式，3条及以上为紧凑样式
            int itemCount = model2.items.size();
            // Matches the itemCount threshold in CouponViewHolder, which picks the font sizes for
            // the compact style.
            boolean needCompact = itemCount > 2;
            String itemLayoutName = needCompact ? "thee_ope_coupon_new_item_more" : "thee_ope_coupon_new_item";

            // The adapter gets the holder class and a layout, so each cell uses a CouponViewHolder
            // bound to the chosen item layout.
            AlAdapter couponAdapter = new AlAdapter<>(gvList, model2.items, CouponViewHolder.class, Res.layout(itemLayoutName));
            if (needCompact) {
                // Only the compact style sets the column count here; otherwise the grid keeps the
                // count from its layout.
                gvList.setNumColumns(3);
            }
            gvList.setAdapter(couponAdapter);
            EventReport.reportCouponShow();

            // Registered after the base class set up its own close handler, so that closing this
            // dialog also notifies the listener.
            setOnClick(Res.id("thee_ope_id_iv_coupon_close"), v -> {
                dismiss();
                listener.onFinished(AlResult.OK);
            });
        }

        /**
         * Private, so show2 is the only way to create this dialog.
         */
        private NewCouponDialog(Activity activity, NewCouponModel model, AlListener<Void> listener) {
            super(activity,
                    new AbsDialog.Builder().width(Res.dimen("thee_operate_vip_new_dialog_width"))
                            .layout(Res.layout("thee_ope_coupon_new_dialog_auto")),
                    model);
            this.model2 = model;
            this.listener = listener;
        }
    }

    public static void show2(AlListener<Void> listener) {
        // Needs CouponProvider's model and its dialogModel to be loaded; requestCoupon calls this
        // only after a successful response.
        new NewCouponDialog(OperateProvider.getInstance().getActivity(), CouponProvider.getInstance().getModel().dialogModel, listener).show();
    }
}
