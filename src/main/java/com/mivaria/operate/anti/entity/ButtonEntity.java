package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * A popup button: its text (HTML), the action it runs and, for "new_popups", the key of the popup
 * it opens.
 */
public class ButtonEntity {
    public String action = "";
    public String text = "";
    public String popupKey = "";

    public void parse(JSONObject json) {
        // parse(null) keeps the current values, so from(null) returns an all-empty button rather
        // than null.
        if (json == null) {
            return;
        }
        action = json.optString("action");
        text = json.optString("text");
        // Empty when the key is missing.
        popupKey = json.optString("popup_key");
    }

    public static ButtonEntity from(JSONObject json) {
        ButtonEntity entity = new ButtonEntity();
        entity.parse(json);
        return entity;
    }

    public String getAction() {
        return action;
    }

    public String getText() {
        return text;
    }

    public String getPopupKey() {
        return popupKey;
    }
}
