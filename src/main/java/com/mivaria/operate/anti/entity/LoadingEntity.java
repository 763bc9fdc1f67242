/*
 * Parses a loading popup's text, its wait in seconds and the key of the popup to open next; a null
 * JSON keeps an empty text, an empty key and 0 seconds.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * Loading popup (pop_config type 5): waits, then opens the popup under next_popup_key.
 */
public class LoadingEntity {
    public String content = "";
    public int seconds;
    public String nextPopupKey = "";

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        content = json.optString("content");
        // optInt reads a missing or unreadable value as 0.
        seconds = json.optInt("seconds");
        nextPopupKey = json.optString("next_popup_key");
    }

    public String getContent() {
        return content;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getNextPopupKey() {
        return nextPopupKey;
    }
}
