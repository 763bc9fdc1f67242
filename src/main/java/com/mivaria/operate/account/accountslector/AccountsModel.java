/*
 * The model is itself the list: parse replaces its contents with one AccountEntity per object in
 * the result array, skipping non-object items, and helper methods find the most recent login and
 * whether any default exists. AccountEntity fields start empty or false and are filled from each
 * JSON item; the default and last-login flags can be changed later through their setters.
 */
package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏子账号列表（game-accounts），result 为数组
 */
public class AccountsModel extends ArrayList<AccountsModel.AccountEntity> implements ResponseModel {

    /**
     * 最近一次登录的子账号；列表为空时给出空账号，不返回 null
     */
    public AccountEntity findLastLoginEntity() {
        AccountEntity last = null;
        for (AccountEntity entity : this) {
            // Strict greater-than keeps the earlier entry on a tie: times 100, 300, 300 pick the
            // second item.
            if (last == null || entity.getLastLoginTime() > last.getLastLoginTime()) {
                last = entity;
            }
        }
        // A fresh AccountEntity has id "", lastLoginTime 0 and both flags false.
        return last != null ? last : new AccountEntity();
    }

    public boolean containDefaultAccountEntity() {
        for (AccountEntity entity : this) {
            if (entity.isDefault()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject root) {
        // Success needs code 0 and result to be a JSON array; an object or a missing result fails.
        return new JSONLint()
                .same(0, "code")
                .on(root) && root.optJSONArray("result") != null;
    }

    @Override
    public void parse(JSONObject root) {
        // Clearing first lets the same model be parsed again without keeping older accounts.
        clear();
        JSONArray array = root.optJSONArray("result");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                add(new AccountEntity(item));
            }
        }
    }

    public static class AccountEntity {
        private String mId = "";
        private String mAccount = "";
        private String mNick = "";
        private boolean mDefault;
        /**
         * Not set from JSON; stays false until setLastLogin is called.
         */
        private boolean mLastLogin;
        private long mLastLoginTime;

        public AccountEntity() {
        }

        public AccountEntity(JSONObject json) {
            mId = json.optString("id");
            mAccount = json.optString("account");
            mNick = json.optString("nick");
            // Only is_default equal to 1 marks the default; 0, a missing key or any other value
            // means not default.
            mDefault = json.optInt("is_default") == 1;
            // A missing last_login_time reads as 0.
            mLastLoginTime = json.optLong("last_login_time");
        }

        public String getId() {
            return mId;
        }

        public String getAccount() {
            return mAccount;
        }

        public String getNick() {
            return mNick;
        }

        public boolean isDefault() {
            return mDefault;
        }

        public void setDefault(boolean isDefault) {
            mDefault = isDefault;
        }

        public boolean isLastLogin() {
            return mLastLogin;
        }

        public void setLastLogin(boolean lastLogin) {
            mLastLogin = lastLogin;
        }

        public long getLastLoginTime() {
            return mLastLoginTime;
        }
    }
}
