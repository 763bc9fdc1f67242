/*
 * Holds the platform profile (nickname, avatar, mobile, encrypted mobile, password flag) for the
 * current account. isSuccess accepts a response only when "code" equals 0 and "result" is not
 * empty. parse then fills the fields from the object it is given. It is Serializable so
 * UserProvider can store it through SdkSerialize.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

public class PlatformUserInfoEntity implements Serializable, ResponseModel {
    /**
     * 昵称
     */
    private String mNick = "";

    /**
     * 头像
     */
    private String mAvatar = "";

    /**
     * 手机号
     */
    private String mMobile = "";

    /**
     * 加密手机号
     */
    private String mEncryptMobile = "";

    /**
     * 是否设置了密码
     */
    private int mHasSetPassword;

    public String getAvatar() {
        return mAvatar;
    }

    public String getEncryptMobile() {
        return mEncryptMobile;
    }

    public int getHasSetPassword() {
        return mHasSetPassword;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getNick() {
        return mNick;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject root) {
        // JSONLint chains both rules and applies them to the root object; a failure of either one
        // rejects the response.
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result").on(root);
    }

    @Override
    public void parse(JSONObject root) {
        // optString and optInt give "" and 0 for missing keys, so a sparse object leaves those
        // fields empty rather than null.
        mNick = root.optString("nick");
        mAvatar = root.optString("avatar");
        mMobile = root.optString("mobile");
        mEncryptMobile = root.optString("mobile_encrypt");
        mHasSetPassword = root.optInt("has_set_password");
    }
}
