/*
 * Binds one coupon item into a grid cell of the coupon dialog. The view fields are looked up once
 * in findViews, and bind fills them for each position. The item name is rendered as HTML, and the
 * quota font shrinks as the quota gets longer, more so when the compact style is used. A universal
 * badge appears for type 3 items, and a count badge appears when count is above 1. The itemCount
 * field reads the CouponProvider singleton's model when the holder is built, so that model must
 * already be loaded.
 */
package com.mivaria.operate.coupon;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlViewHolder;

class CouponViewHolder extends AlViewHolder<CouponModel.CouponDialogModel.CouponItemModel> {

    public RelativeLayout iconBackground;
    public TextView iconText;
    public TextView quotaText;
    public TextView nameText;
    public TextView yuanText;
    public TextView descText;
    public ImageView itemImage;
    public TextView itemText;
    /**
     * Uses the same threshold as the dialog, which switches to the compact style above 2 items;
     * the larger sizes below apply in that case.
     */
    public final int itemCount = CouponProvider.getInstance().getModel().dialogModel.items.size(); //优惠券弹窗数量

    public CouponViewHolder() {}

    @Override
    public void findViews(View view) {
        iconBackground = view.findViewById(Res.id("thee_ope_new_coupon_icon_bg"));
        iconText = view.findViewById(Res.id("thee_ope_new_coupon_icon"));
        yuanText = view.findViewById(Res.id("thee_ope_id_tv_coupon_yuan"));
        quotaText = view.findViewById(Res.id("thee_ope_id_tv_coupon_quota"));
        nameText = view.findViewById(Res.id("thee_ope_id_tv_coupon_name"));
        descText = view.findViewById(Res.id("thee_ope_id_tv_coupon_desc"));
        itemImage = view.findViewById(Res.id("thee_ope_coupon_new_item_iv"));
        itemText = view.findViewById(Res.id("thee_ope_coupon_new_item_tv"));
    }

    @Override
    public void bind(final int position, final CouponModel.CouponDialogModel.CouponItemModel item) {

        // Html.fromHtml renders markup in the name instead of showing the raw tags.
        nameText.setText(Html.fromHtml(item.name));
        // The lookup returns null when the inflated layout has no description view, so the
        // description is set only when the view exists.
        if (descText != null) {
            descText.setText(item.desc);
        }
        String quota = String.valueOf(item.quota);
        quotaText.setText(quota);

        // Picks the text size from the length of the quota's string form: quota 12000 has 5
        // characters, so with 3 items the sizes are 18 and 11; quotas of up to 3 characters keep
        // the layout's sizes.
        if (quota.length() > 5) {
            quotaText.setTextSize(itemCount > 2 ? 16 : 14);
            yuanText.setTextSize(itemCount > 2 ? 10 : 8);
        } else if (quota.length() > 4) {
            quotaText.setTextSize(itemCount > 2 ? 18 : 16);
            yuanText.setTextSize(itemCount > 2 ? 11 : 8);
        } else if (quota.length() > 3) {
            quotaText.setTextSize(itemCount > 2 ? 22 : 18);
            yuanText.setTextSize(12);
        }

        // Only type 3 shows the universal badge.
        if (item.type == 3) {
            iconBackground.setVisibility(View.VISIBLE);
            iconText.setText(Res.string("thee_ope_coupon_new_icon_universal_text"));
        } else {
            iconBackground.setVisibility(View.GONE);
        }

        // The count is shown only for duplicates, and it is formatted into a string resource.
        if (item.count > 1) {
            itemImage.setVisibility(View.VISIBLE);
            itemText.setVisibility(View.VISIBLE);
            itemText.setText(Res.getString(Res.string("thee_ope_coupon_new_icon_num"), item.count));
        } else {
            itemImage.setVisibility(View.GONE);
            itemText.setVisibility(View.GONE);
        }
    }
}
