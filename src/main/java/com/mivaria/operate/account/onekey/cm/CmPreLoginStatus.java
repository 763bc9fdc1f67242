/*
 * Parsed result of the SDK's pre-login call. It holds the mapped result code, description,
 * operator type, trace id and an absolute expiry time. isValid accepts the status only while the
 * code is 0 and the expiry is still in the future.
 */
package com.mivaria.operate.account.onekey.cm;

import org.json.JSONObject;

 class CmPreLoginStatus {
    public static final int DEFAULT_EXPIRE_MS = 120000;

    /**
     * Defaults to 80104, so a status that was never parsed is not valid.
     */
    public int resultCode = 80104;
    public String resultDesc;
    public String operatorType;
    public long expiredAt;
    public String traceId;

    public CmPreLoginStatus() {
    }

    public static CmPreLoginStatus fromJson(JSONObject jsonObject) {
        final CmPreLoginStatus status = new CmPreLoginStatus();
        try {
            status.resultCode = CmIdProvider.mapResultCode(jsonObject.optInt("resultCode", 80104), 80104);
            status.resultDesc = jsonObject.optString("desc", "false");
            status.operatorType = jsonObject.optString("operatorType", "");

            final long nonce = jsonObject.optLong("scripExpiresIn");
            // scripExpiresIn is added to the current time as milliseconds. If it is absent or 0, a
            // successful result gets 120000 ms and a failed one keeps expiredAt at 0.
            if (nonce != 0) status.expiredAt = System.currentTimeMillis() + nonce;
            else if (status.resultCode == 0) status.expiredAt = System.currentTimeMillis() + DEFAULT_EXPIRE_MS;

            status.traceId = jsonObject.optString("traceId", "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }


    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }

    public boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }
}
