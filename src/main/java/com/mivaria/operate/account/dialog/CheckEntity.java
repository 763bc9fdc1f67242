/*
 * Holds the device-verification texts of the login dialog, copied from a JSON object in the
 * constructor and read back through getters; the password and test logins pass it on to the
 * presenter.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * 设备校验数据
 */
class CheckEntity {

    public String codeNotice;
    public String sendText;
    public String waitingText;

    public String getButtonName() {
        return buttonName;
    }

    public String getCodeNotice() {
        return codeNotice;
    }

    public String getSendText() {
        return sendText;
    }

    public String getTips() {
        return tips;
    }

    public String getTitle() {
        return title;
    }

    public String getWaitingText() {
        return waitingText;
    }

    public String title;
    public String tips;
    public String buttonName;


    /**
     * A null json returns at once and leaves every field null. Otherwise missing keys read as
     * empty strings, except buttonName, which stays null when there is no "buttons" object.
     */
    public CheckEntity(JSONObject json) {
        if (json == null) {
            return;
        }
        title = json.optString("title");
        tips = json.optString("tips");
        JSONObject buttons = json.optJSONObject("buttons");
        if (buttons != null) {
            buttonName = buttons.optString("name");
        }
        codeNotice = json.optString("code_notice");
        sendText = json.optString("send_text");
        waitingText = json.optString("waiting_text");
    }

}
