/*
 * Remembers the masked phone number shown on a carrier authorization page so a login dialog can
 * show it early. register installs activity lifecycle callbacks that read the number view each
 * time a recognised authorization activity resumes, and fetchPhoneNo returns the last value read.
 * The value is static, so every instance shares it.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.data.DataListener;

/**
 * 观察运营商授权页：记下页面上显示的脱敏手机号，供登录框预先展示
 */
public class HackQuickLogin {
    /**
     * The two class names are compared exactly, so a subclass or renamed activity is not
     * recognised.
     */
    public static final String CM_AUTH_ACTIVITY = "com.cmic.gen.sdk.view.GenLoginAuthActivity";
    public static final String CT_AUTH_ACTIVITY = "cn.com.chinatelecom.account.sdk.ui.AuthActivity";

    /** 最近一次在授权页上看到的脱敏手机号 */
    public static String maskedPhone = "";

    /**
     * Holds the single registration made by this instance; unregister clears it so a second
     * unregister does nothing.
     */
    public Application.ActivityLifecycleCallbacks callbacks;

    public static boolean isAuthActivity(Activity activity) {
        String name = activity.getClass().getName();
        return CM_AUTH_ACTIVITY.equals(name) || CT_AUTH_ACTIVITY.equals(name);
    }

    /**
     * Answers at once with code 0 and the cached value, which is an empty string if no page has
     * been seen yet.
     */
    public void fetchPhoneNo(Activity activity, DataListener<String> listener) {
        listener.onFinished(0, "", maskedPhone);
    }

    public void register(Activity activity) {
        // Removing the previous callbacks first keeps repeated register calls from stacking
        // registrations.
        unregister(activity);
        callbacks = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (isAuthActivity(resumed)) {
                    View phone = resumed.findViewById(Res.id("ct_account_insensitive_phone"));
                    // Only non-empty text replaces the cached number, so a page shown without a
                    // number keeps the earlier value.
                    if (phone instanceof TextView && !TextUtils.isEmpty(((TextView) phone).getText())) {
                        maskedPhone = ((TextView) phone).getText().toString();
                    }
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public void unregister(Activity activity) {
        if (callbacks != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
            callbacks = null;
        }
    }
}
