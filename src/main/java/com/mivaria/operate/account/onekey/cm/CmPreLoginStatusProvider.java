/*
 * Caches the most recent phone-info pre-login result for the carrier SDK. request answers at once
 * while the cached status is valid; otherwise it calls getPhoneInfo and replaces the cache in the
 * callback. invalidate discards the cache so the next request asks again. init has to run before
 * request, because request reads the credentials from config.
 */
package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * 移动预取号：保存最近一次结果，失效或过期后重新请求
 */
public class CmPreLoginStatusProvider {
    public static final int REQUEST_CODE = 111;
    public CmPreLoginStatus status = new CmPreLoginStatus();
    public String service;
    public ClientConfig config;

    public PreLoginStatus getStatus() {
        return new PreLoginStatus(status.resultCode, status.resultDesc, status.operatorType, status.isValid());
    }

    public void init(String service, ClientConfig config, OnResultListener listener) {
        this.service = service;
        this.config = config;
        // service and config are stored before request runs, because the SDK call inside request
        // needs config.cmId and config.cmKey.
        request(result -> listener.onResult(result.code(), result.message()));
    }

    public void request(AlListener<Void> listener) {
        // A valid cached status skips the SDK call completely, so repeated requests inside the
        // validity window cost nothing.
        if (status.isValid()) {
            listener.onFinished(AlResult.OK);
            return;
        }
        GenAuthnHelper.getInstance(AlContext.appContext()).getPhoneInfo(config.cmId(), config.cmKey(), (code, json) -> {
            // The cache is replaced even when the new status is invalid, so a failed attempt
            // overwrites an earlier result.
            status = CmPreLoginStatus.fromJson(json);
            listener.onFinished(new AlResult<Void>(status.resultCode, status.isValid(), status.resultDesc));
        }, REQUEST_CODE);
    }

    public void invalidate() {
        status = new CmPreLoginStatus();
    }
}
