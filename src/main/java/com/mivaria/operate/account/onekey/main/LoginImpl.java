/*
 * Interface for a carrier login. Each pair of defaults forwards to its partner: init and
 * preLogin(config, listener), then preLogin(listener) and checkPreLogin. An implementation must
 * override at least one method of each pair so that a call ends in real code.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;

/**
 * 运营商一键登录实现。移动实现 init/preLogin(listener)，电信实现 preLogin(config, listener)/checkPreLogin，
 * 其余步骤由默认方法转到对方已实现的那一个。
 */
public interface LoginImpl {

    PreLoginStatus getPreLoginStatus();

    void login(Activity activity, ClientConfig config, LoginUiModel model, OnLoginFinishedListener listener);

    /**
     * The other four defaults describe an implementation that is ready and supports auth, with no
     * login type or app id.
     */
    default String getLoginType() {
        return "";
    }

    default boolean supportsAuth() {
        return true;
    }

    default String getAppId() {
        return "";
    }

    default boolean isInitialized() {
        return true;
    }

    /** 初始化并预取号 */
    default void init(ClientConfig config, OnResultListener listener) {
        preLogin(config, listener);
    }

    default void preLogin(ClientConfig config, OnResultListener listener) {
        init(config, listener);
    }

    /** 取得（必要时重新请求）预取号结果 */
    default void preLogin(OnResultListener listener) {
        checkPreLogin(listener);
    }

    default void checkPreLogin(OnResultListener listener) {
        preLogin(listener);
    }
}
