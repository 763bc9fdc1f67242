/*
 * Holds the platform user's profile, filled from the user-detail response once isSuccess confirms
 * a non-empty "result".
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class ImplPlatformUserModel implements ResponseModel {

    /**
     * All fields start as empty strings, so the getters return "" rather than null before parse
     * runs.
     */
    public String nick = "";
    public String avatar = "";
    public String mobile = "";
    public String mobileEncrypt = "";

    public String getAvatar() {
        return avatar;
    }

    public String getMobileEncrypt() {
        return mobileEncrypt;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNick() {
        return nick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setMobileEncrypt(String mobileEncrypt) {
        this.mobileEncrypt = mobileEncrypt;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    @Override
    public boolean isSuccess(int errno, JSONObject body) {
        return new JSONLint().notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        // Keys absent from the result read as empty strings through optString, overwriting any
        // earlier values.
        this.nick = result.optString("nick");
        this.avatar = result.optString("avatar");
        this.mobile = result.optString("mobile");
        this.mobileEncrypt = result.optString("mobile_encrypt");
    }

    @Override
    public String toString() {
        // The labels use m-prefixed names that differ from the field names.
        return "ImplPlatformUserModel{" +
                "mNick='" + nick + '\'' +
                ", mAvatar='" + avatar + '\'' +
                ", mMobile='" + mobile + '\'' +
                ", mEncryptMobile='" + mobileEncrypt + '\'' +
                '}';
    }
}
