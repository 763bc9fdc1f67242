/*
 * Collects the settings for the carrier authorization page. Layout, privacy text and colour are
 * looked up by resource name on each call, and the transition animations depend on dialogMode. The
 * fluent dialogMode setter returns the same model so calls can be chained.
 */
package com.mivaria.operate.account.onekey.api;

import android.view.View;

import com.mivaria.operate.support.Res;

import java.util.HashMap;
import java.util.Map;

/**
 * 授权页的界面配置：布局、动画、Logo、协议文案与附加参数
 */
public class LoginUiModel {
    /**
     * Read by all four animation getters, so it must be set before the page is launched for the
     * change to take effect.
     */
    public boolean dialogMode;
    public boolean privacyChecked;
    /**
     * Both maps are created once and never replaced, so callers fill them through the getters
     * instead of assigning new maps.
     */
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, String> extraParams = new HashMap<>();
    /**
     * Defaults to an empty array, so code that loops over extend views has nothing to do until
     * holders are assigned.
     */
    public ExtendViewHolder[] extendViews = new ExtendViewHolder[0];
    /**
     * Zero until set; a caller must check for this value before using it as a drawable id.
     */
    public int appLogo;

    public LoginUiModel dialogMode(boolean dialogMode) {
        this.dialogMode = dialogMode;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public ExtendViewHolder[] getExtendViews() {
        return extendViews;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    /**
     * Looks up the resource id by name through Res on every call, so a layout renamed in resources
     * must also be renamed here.
     */
    public int getAuthLayoutId() {
        return Res.layout("ct_account_auth_activity");
    }

    public int getPrivacyDialogLayoutId() {
        return Res.layout("ct_account_privacy_dialog");
    }

    public int getWebviewLayoutId() {
        return Res.layout("ct_account_privacy_webview_activity");
    }

    /**
     * 对话框模式下授权页不做转场动画
     */
    public int getStartEnterAnim() {
        return dialogMode ? 0 : android.R.anim.fade_in;
    }

    public int getStartExitAnim() {
        return dialogMode ? 0 : android.R.anim.fade_out;
    }

    public int getFinishEnterAnim() {
        return dialogMode ? 0 : android.R.anim.fade_in;
    }

    public int getFinishExitAnim() {
        return dialogMode ? 0 : android.R.anim.fade_out;
    }

    public int getAppLogo() {
        return appLogo;
    }

    /**
     * Builds a new holder on each call, with the privacy text and the primary colour used for the
     * operator's own agreement link.
     */
    public PrivacySpannableHolder getPrivacySpannableHolder() {
        return new PrivacySpannableHolder(Res.string("ct_account_privacy_text"),
                new PrivacySpannableHolder.OperatorPrivacy(Res.color("thee_color_primary")));
    }

    /**
     * Pairs a view id inside the extend container with the click listener that ViewExtender binds
     * to it.
     */
    public static class ExtendViewHolder {
        public int id;
        public View.OnClickListener listener;

        public ExtendViewHolder(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
