/*
 * Response model for creating a game sub-account; it keeps only the new account name, which is ""
 * until parsed.
 */
package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * 新建的游戏子账号（game-create）
 */
public class CreateAccountModel implements ResponseModel {
    private String mAccount = "";

    public String getAccount() {
        return mAccount;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject root) {
        // Accepts only code 0 with a non-empty result.
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result").on(root);
    }

    @Override
    public void parse(JSONObject root) {
        // A missing account key leaves "" through optString.
        mAccount = root.optString("account");
    }
}
