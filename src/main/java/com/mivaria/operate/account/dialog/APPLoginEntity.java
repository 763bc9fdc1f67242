/*
 * Holds the data for the app-login option of the login dialog. The constructor copies it once from
 * a JSON object, and the getters hand it to the layout code that fills the app-login views.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * app登录数据
 */
class APPLoginEntity extends LoginTypeEntity {
    public String help;
    public String account;

    /**
     * A null json leaves every field at its default (null strings, false flag). For a present
     * object, optString yields an empty string for each missing key.
     */
    public APPLoginEntity(JSONObject json) {
        if (json != null) {
            // title and type are not declared here; they are assigned into the fields of
            // LoginTypeEntity.
            this.title = json.optString("title");
            this.type = json.optString("type");
            this.logo = json.optString("logo");
            this.tips = json.optString("tips");
            this.help = json.optString("help");
            this.account = json.optString("account");
            // Only a value of exactly 1 turns the flag on; a missing key reads as 0 and gives
            // false.
            this.forceSelection = json.optInt("force_selection") == 1;
            JSONObject buttons = json.optJSONObject("buttons");
            if (buttons != null) {
                // Unlike the other strings, this stays null when the "buttons" object is absent.
                this.buttonName = buttons.optString("name");
            }
            JSONObject other_btn = json.optJSONObject("other_btn");
            if (other_btn != null) {
                this.otherButtonName = other_btn.optString("name");
            }
        }
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getAccount() {
        return account;
    }

    public String getHelp() {
        return help;
    }

    public String getLogo() {
        return logo;
    }

    public String getOtherButtonName() {
        return otherButtonName;
    }

    public String getTips() {
        return tips;
    }

    public String logo;
    public String tips;
    public String buttonName;
    public String otherButtonName;

    public boolean isForceSelection() {
        return forceSelection;
    }

    public boolean forceSelection;
}
