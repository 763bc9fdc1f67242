package com.mivaria.operate.account.onekey.ct;

import cn.com.chinatelecom.account.sdk.CtAuth;

import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * 电信预取号：保存最近一次结果，清除或过期后重新请求
 */
public class CtPreLoginStatusProvider {
    public CtPreLoginStatus status = new CtPreLoginStatus();

    /**
     * Returns a new snapshot each time.
     */
    public PreLoginStatus getStatus() {
        return new PreLoginStatus(status.code, status.getMessage(), status.operatorType, status.isValid());
    }

    public void preLogin(String appKey, String service, OnResultListener listener) {
        obtainStatus(result -> listener.onResult(result.code(), result.message()));
    }

    public void obtainStatus(AlListener<Void> listener) {
        // A still-valid cached result answers at once without a new pre-login request.
        if (status.isValid()) {
            listener.onFinished(AlResult.OK);
            return;
        }
        CtAuth.getInstance().requestPreLogin(json -> {
            // Replaced on every reply, failures included, so getStatus() reflects the latest
            // reply.
            status = CtPreLoginStatus.parse(json);
            listener.onFinished(new AlResult<Void>(status.code, status.isValid(), status.getMessage()));
        });
    }

    public void clear() {
        status = new CtPreLoginStatus();
    }
}
