/*
 * Shows a floating coupon list over the activity's content view, where each coupon has its own
 * copy button. show inflates the float once per activity and refills its list on every call. It
 * attaches the float to android.R.id.content only when it is not already attached. dismiss
 * detaches it. The static isShowing flag is shared by every instance, so it reflects the last show
 * or dismiss made by any of them.
 */
package com.mivaria.operate.coupon.couppop;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coupon float over the game: the codes of the user centre's coupon_pop ({title, coupons[{title,
 * code}]}), each with a copy button, and a close button.
 */
public class CouponFloatView {
    public static boolean isShowing;

    public View root;
    public ViewGroup parent;

    public CouponFloatView() {
    }

    public void show(Activity activity, JSONObject json) {
        // The view is inflated again when there is none yet or it belongs to another activity. The
        // old view is detached from its activity first, and dismiss clears parent so the new view
        // is attached below.
        if (root == null || root.getContext() != activity) {
            dismiss();
            root = LayoutInflater.from(activity).inflate(Res.layout("thee_ope_coupon_float_view"), null);
            root.findViewById(Res.id("thee_ope_coupon_float_close")).setOnClickListener(v -> dismiss());
        }
        LinearLayout list = root.findViewById(Res.id("thee_ope_coupon_float_list"));
        // Old rows are removed, so a repeated show lists only the current coupons. A missing
        // coupons array leaves the list empty but still shows the float.
        list.removeAllViews();
        JSONArray coupons = json.optJSONArray("coupons");
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            JSONObject coupon = coupons.optJSONObject(i);
            if (coupon == null) {
                continue;
            }
            View item = LayoutInflater.from(activity).inflate(Res.layout("thee_ope_coupon_float_list_item_view"), list, false);
            // The code is captured per row, so each copy button copies its own coupon's code.
            final String code = coupon.optString("code");
            ((TextView) item.findViewById(Res.id("thee_ope_coupon_list_item_title"))).setText(coupon.optString("title"));
            ((TextView) item.findViewById(Res.id("thee_ope_coupon_list_item_code"))).setText(code);
            item.findViewById(Res.id("thee_ope_coupon_list_item_copy")).setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("coupon", code));
                ActivityExt.toast(Res.string("thee_ope_coupon_float_copy_tip"));
            });
            list.addView(item);
        }
        // Attaching only when parent is null keeps a repeated show from adding the same view
        // twice.
        if (parent == null) {
            parent = activity.findViewById(android.R.id.content);
            parent.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        isShowing = true;
    }

    /**
     * root is kept after detaching, so a later show for the same activity reuses it and only
     * refills the list.
     */
    public void dismiss() {
        if (parent != null && root != null) {
            parent.removeView(root);
        }
        parent = null;
        isShowing = false;
    }
}
