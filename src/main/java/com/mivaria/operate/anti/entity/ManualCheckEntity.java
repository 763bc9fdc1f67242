/*
 * Parses a manual review popup's key, title, tip and two buttons from JSON. A null JSON keeps the
 * empty defaults, and missing button objects become empty ButtonEntity values. popupKey has no
 * getter, so it is read through the public field.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * Manual review popup (pop_config type 4): the real name is being checked by hand.
 */
public class ManualCheckEntity {
    public String popupKey = "";
    public String title = "";
    public String tip = "";
    public ButtonEntity cancelButton = new ButtonEntity();
    public ButtonEntity confirmButton = new ButtonEntity();

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        popupKey = json.optString("popup_key");
        title = json.optString("title");
        tip = json.optString("tip");
        // Missing cancel or confirm objects still give non-null buttons, so the getters never
        // return null.
        cancelButton = ButtonEntity.from(json.optJSONObject("cancel"));
        confirmButton = ButtonEntity.from(json.optJSONObject("confirm"));
    }

    public String getTitle() {
        return title;
    }

    public String getTip() {
        return tip;
    }

    public ButtonEntity getCancelButton() {
        return cancelButton;
    }

    public ButtonEntity getConfirmButton() {
        return confirmButton;
    }
}
