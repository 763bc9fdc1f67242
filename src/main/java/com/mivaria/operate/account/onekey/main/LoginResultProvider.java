/*
 * Exchanges a carrier token for a login credential and phone number. setToken must be called
 * before exchangeToken, because the token is sent as a parameter. The response goes to the
 * listener as a parsed LoginResponse or as a failure with a nonzero code.
 */
package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.account.onekey.api.LoginResponse;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * 用运营商返回的凭证向服务端换取登录凭证与手机号
 */
public class LoginResultProvider {
    public final String p3rdName;
    public final String version;
    public final String service;
    public String token;

    public LoginResultProvider(String p3rdName, String version, String service) {
        this.p3rdName = p3rdName;
        this.version = version;
        this.service = service;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void exchangeToken(String url, Map<String, String> params, OnLoginFinishedListener listener) {
        // Writes into the caller's map, so the three entries stay in it after the call and
        // overwrite any keys with the same names.
        params.put("p3rdName", p3rdName);
        params.put("p3rdVersion", version);
        params.put("appId", token);
        AlLog.v("exchange one-key token: %s", url);
        Request.post().api(url).body(params).execute(ar -> {
            // No JSON, whether from a failed request or an unreadable body, reports the transport
            // code and message instead.
            JSONObject json = ar.success() ? ar.data().json() : null;
            if (json == null) {
                LoginContext.notifyFailure(listener, ar.code(), ar.message());
                return;
            }
            // A missing code reads as -1, so it is treated as failure.
            int code = json.optInt("code", -1);
            JSONObject result = json.optJSONObject("result");
            // Code 0 with no result object fails too; notifyFailure then reports it as 80000, not
            // 0.
            if (code == 0 && result != null) {
                listener.onLoginFinished(0, json.optString("message"), LoginResponse.parse(result));
            } else {
                LoginContext.notifyFailure(listener, code, json.optString("message"));
            }
        });
    }
}
