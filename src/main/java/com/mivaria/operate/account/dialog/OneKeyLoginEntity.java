/*
 * Describes the one-key login option, adding notice, tips, help text and two button labels to the
 * inherited title and type.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

class OneKeyLoginEntity extends LoginTypeEntity {
    public String notice;
    public String tips;
    public String help;
    public String buttonName;
    public String otherButtonName;

    public OneKeyLoginEntity(JSONObject json) {
        // A null object leaves every field null; otherwise optString turns missing keys into empty
        // strings.
        if (null != json) {
            this.title = json.optString("title");
            this.type = json.optString("type");
            this.notice = json.optString("notice");
            this.tips = json.optString("tips");
            this.help = json.optString("help");

            // Each label comes from the name field of a nested object; if buttons or other_btn is
            // absent, that label stays null.
            JSONObject btn = json.optJSONObject("buttons");
            if (null != btn) {
                this.buttonName = btn.optString("name");
            }
            JSONObject otherBtn = json.optJSONObject("other_btn");
            if (null != otherBtn) {
                this.otherButtonName = otherBtn.optString("name");
            }
        }
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getHelp() {
        return help;
    }

    public String getNotice() {
        return notice;
    }

    public String getOtherButtonName() {
        return otherButtonName;
    }

    public String getTips() {
        return tips;
    }
}
