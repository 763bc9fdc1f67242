/*
 * Holds the uid and token from a login response, plus whether the call registered a new user; it
 * is Serializable, so it can be written with Java serialization.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 平台登录凭证：passport 登录接口返回的 uid 与 token（即 MTOKEN）
 */
public class LoginEntity implements ResponseModel, Serializable {
    private String mUid = "";
    private String mToken = "";
    private boolean mRegister;

    public LoginEntity() {
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * The only setter: the token can be replaced after parsing, while uid and the register flag
     * stay as parsed.
     */
    public void setToken(String token) {
        mToken = token;
    }

    public boolean isRegister() {
        return mRegister;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject root) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result").on(root);
    }

    @Override
    public void parse(JSONObject root) {
        mUid = root.optString("uid");
        mToken = root.optString("token");
        // is_register equal to 1 means a new account was made; any other or missing value gives
        // false.
        mRegister = root.optInt("is_register") == 1;
    }
}
