/*
 * Holds the text for the password-login screen, read from a JSON object by the constructor and
 * returned through plain getters. The constructor also fills the inherited title and type fields.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * @Description: 密码登录界面实体类
 */
class PSWLoginEntity extends LoginTypeEntity {
    public String tips;// 提示语
    public String help;// 帮助
    public String buttonText;// 按钮名称
    public String otherButtonText;// 其他按钮名称
    public String phonePre; // 手机号前缀
    public String phoneNotice;// 手机号输入框提示
    public String passwordNotice;// 密码输入框提示
    public String forgetText;// 忘记密码文字

    /**
     * A null object returns at once and leaves every field null. Missing top-level keys become ""
     * because optString returns an empty string for absent keys.
     */
    public PSWLoginEntity(JSONObject object) {
        if (object == null) {
            return;
        }
        title = object.optString("title");
        type = object.optString("type");
        tips = object.optString("tips");
        help = object.optString("help");
        // Only the nested "name" is read from "buttons". When "buttons" is absent or not an
        // object, buttonText stays null rather than "".
        JSONObject jsonObjectButtons = object.optJSONObject("buttons");
        if (jsonObjectButtons != null) {
            this.buttonText = jsonObjectButtons.optString("name");
        }
        // "other_btn" follows the same rule: otherButtonText stays null when the nested object is
        // missing.
        JSONObject jsonObjectOtherButton = object.optJSONObject("other_btn");
        if (jsonObjectOtherButton != null) {
            this.otherButtonText = jsonObjectOtherButton.optString("name");
        }
        phonePre = object.optString("phone_pre");
        phoneNotice = object.optString("phone_notice");
        passwordNotice = object.optString("password_notice");
        forgetText = object.optString("forget_text");
    }

    public String getTips() {
        return tips;
    }

    public String getHelp() {
        return help;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getOtherButtonText() {
        return otherButtonText;
    }

    public String getPhonePre() {
        return phonePre;
    }

    public String getPhoneNotice() {
        return phoneNotice;
    }

    public String getPasswordNotice() {
        return passwordNotice;
    }

    public String getForgetText() {
        return forgetText;
    }
}
