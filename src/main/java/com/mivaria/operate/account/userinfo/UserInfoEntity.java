/*
 * A game sub-account holding an account name and a token. isSuccess accepts a response whose code
 * is 0 and whose result is not empty, and parse reads account and token from the object passed to
 * it.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 游戏子账号：game-login 返回的账号与 token，交给游戏的 TheeUser
 */
public class UserInfoEntity implements Serializable, ResponseModel {
    /**
     * Both fields start empty, so an entity that was never parsed still returns non-null strings.
     */
    private String mAccount = "";
    private String mToken = "";

    public UserInfoEntity() {
    }

    public UserInfoEntity(String account, String token) {
        mAccount = account;
        mToken = token;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject root) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result").on(root);
    }

    @Override
    public void parse(JSONObject root) {
        // optString gives an empty string for a missing key, so a partial object leaves the
        // missing field empty instead of failing.
        mAccount = root.optString("account");
        mToken = root.optString("token");
    }
}
