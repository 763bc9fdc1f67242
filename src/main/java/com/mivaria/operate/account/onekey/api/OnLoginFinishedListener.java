package com.mivaria.operate.account.onekey.api;

/**
 * 一键登录结果，code 为 0 时 response 带回换取后的登录凭证
 */
public interface OnLoginFinishedListener {
    /**
     * Failures reported through LoginContext.notifyFailure carry a non-zero code and a null
     * response.
     */
    void onLoginFinished(int code, String msg, LoginResponse response);
}
