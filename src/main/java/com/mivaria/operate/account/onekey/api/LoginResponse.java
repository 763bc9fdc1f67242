/*
 * Holds what a carrier credential exchange returns: an access token, a phone number and whether
 * that number is masked. parse reads the keys accessToken, number and masked, so a missing key
 * gives an empty string or false instead of an error.
 */
package com.mivaria.operate.account.onekey.api;

import org.json.JSONObject;

/**
 * 运营商凭证换取的结果：登录凭证与（脱敏）手机号
 */
public class LoginResponse {
    public final String accessToken;
    public final String number;
    public final boolean numberMasked;

    public LoginResponse(String accessToken, String number, boolean numberMasked) {
        this.accessToken = accessToken;
        this.number = number;
        this.numberMasked = numberMasked;
    }

    public static LoginResponse parse(JSONObject json) {
        return new LoginResponse(json.optString("accessToken"), json.optString("number"), json.optBoolean("masked"));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getNumber() {
        return number;
    }

    public boolean isNumberMasked() {
        return numberMasked;
    }
}
