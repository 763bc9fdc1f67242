/*
 * Shows the app's extra views on the authorization page and wires up their clicks. Views are
 * looked up only inside the extend container; a missing container or a null holder array does
 * nothing.
 */
package com.mivaria.operate.account.onekey.component;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.support.Res;

/**
 * 授权页上的扩展视图：在扩展容器内找到对应视图，显示并绑定点击
 */
public class ViewExtender {
    public static void attach(Activity activity, LoginUiModel.ExtendViewHolder[] holders) {
        View container = activity.findViewById(Res.id("ct_account_extend_view_container"));
        if (container == null || holders == null) {
            return;
        }
        for (LoginUiModel.ExtendViewHolder holder : holders) {
            if (holder == null) continue;
            // Ids not found inside the container are skipped and keep whatever visibility they
            // had.
            View view = container.findViewById(holder.id);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(holder.listener);
            }
        }
    }
}
