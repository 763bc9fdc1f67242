/*
 * Response model for a request to send an SMS code, holding countdown, phone and token; parse
 * reads all three whatever the code.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * 短信验证码发送结果：0 下发成功并给出倒计时；100002 需用户上行短信（手机号与短信内容）
 */
public class SmsModel implements ResponseModel {
    private int mCountdown;
    private String mPhone = "";
    private String mToken = "";

    public int getCountdown() {
        return mCountdown;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject root) {
        // A missing code reads as -1 and fails; 0 and CODE_SMS_VERIFY_REQUIRED both pass, and the
        // model does not store which of the two it was.
        int code = root.optInt("code", -1);
        return code == 0 || code == LoginPresenter.CODE_SMS_VERIFY_REQUIRED;
    }

    @Override
    public void parse(JSONObject root) {
        mCountdown = root.optInt("countdown");
        mPhone = root.optString("phone");
        mToken = root.optString("token");
    }
}
