/*
 * Parses the SMS-login page configuration from one JSON object in the constructor and exposes each
 * string through a getter. SmsLayoutInflater reads these values to fill labels, hints and the
 * send-code button.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

class SMSLoginEntity extends LoginTypeEntity {
    public String notice;
    public String help;
    public String buttonName;
    public String otherButtonName;
    public String tips;
    public String phonePrefix;
    public String phoneNotice;
    // 验证码提示
    public String codeNotice;
    public String sendText;
    public String waitingText;

    /**
     * A null object returns at once and leaves every field declared here null. Otherwise optString
     * gives an empty string for any missing key, so callers test with TextUtils.isEmpty rather
     * than against null.
     */
    public SMSLoginEntity(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        this.title = jsonObject.optString("title");
        this.type = jsonObject.optString("type");
        this.notice = jsonObject.optString("notice");
        this.tips = jsonObject.optString("tips");
        this.help = jsonObject.optString("help");
        // Button labels sit inside nested objects. When "buttons" or "other_btn" is absent or not
        // an object, the matching name stays null instead of becoming empty.
        JSONObject buttons = jsonObject.optJSONObject("buttons");
        if (buttons != null) {
            buttonName = buttons.optString("name");
        }
        JSONObject other_btn = jsonObject.optJSONObject("other_btn");
        if (other_btn != null) {
            otherButtonName = other_btn.optString("name");
        }
        // The JSON key is "phone_pre". An empty value makes the layout hide the prefix views and
        // shrink the phone field's left padding.
        this.phonePrefix = jsonObject.optString("phone_pre");
        this.phoneNotice = jsonObject.optString("phone_notice");
        this.codeNotice = jsonObject.optString("code_notice");
        this.sendText = jsonObject.optString("send_text");
        this.waitingText = jsonObject.optString("waiting_text");
    }

    public String getNotice() {
        return notice;
    }

    public String getHelp() {
        return help;
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getOtherButtonName() {
        return otherButtonName;
    }

    public String getTips() {
        return tips;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public String getPhoneNotice() {
        return phoneNotice;
    }

    public String getCodeNotice() {
        return codeNotice;
    }

    public String getSendText() {
        return sendText;
    }

    public String getWaitingText() {
        return waitingText;
    }
}
