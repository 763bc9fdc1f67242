/*
 * Reads the agreement prompt texts for the one-key, phone, password and quick login modes, plus a
 * title and a button label, from one JSON object. Missing string keys become "" through optString.
 * A null object leaves every field null, and buttonText also stays null when the nested "buttons"
 * object is absent, since only its "name" is read.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

public class ProtocolEntity {
    public String title;// 标题
    public String onekeyTips;// 一键登录提示文案
    public String phoneTips;// 手机号登录提示文案
    public String passwordTips;// 密码登录提示文案
    public String quickTips;
    public String buttonText;// 按钮文字

    public ProtocolEntity(JSONObject jsonObjProtocol) {
        if (jsonObjProtocol == null) {
            return;
        }
        title = jsonObjProtocol.optString("title");
        onekeyTips = jsonObjProtocol.optString("onekey_tips");
        phoneTips = jsonObjProtocol.optString("phone_tips");
        passwordTips = jsonObjProtocol.optString("password_tips");
        quickTips = jsonObjProtocol.optString("quick_tips");
        JSONObject jsonObjectButtons = jsonObjProtocol.optJSONObject("buttons");
        if (jsonObjectButtons != null) {
            this.buttonText = jsonObjectButtons.optString("name");
        }
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getOnekeyTips() {
        return onekeyTips;
    }

    public String getPasswordTips() {
        return passwordTips;
    }

    public String getPhoneTips() {
        return phoneTips;
    }

    public String getQuickTips() {
        return quickTips;
    }

    public String getTitle() {
        return title;
    }
}
