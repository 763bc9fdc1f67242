/*
 * Turns the JSON from the authorization page callback into a code, a description and a token.
 */
package com.mivaria.operate.account.onekey.cm;

import org.json.JSONObject;

/**
 * 移动授权页回调结果，103000 映射为 0（成功）
 */
public class CmLoginResult {
    /**
     * Stays 80101 when the JSON is null. When resultCode is missing, 80101 is passed as both the
     * default and the fallback, so a missing code never counts as success.
     */
    public int code = 80101;
    public String message;
    public String accessToken;

    public static CmLoginResult parse(JSONObject json) {
        CmLoginResult result = new CmLoginResult();
        if (json != null) {
            result.code = CmIdProvider.mapResultCode(json.optInt("resultCode", 80101), 80101);
            result.message = json.optString("desc", "");
            result.accessToken = json.optString("token", "");
        }
        return result;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
