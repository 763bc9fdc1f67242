/*
 * Parses a bubble's key, text, link and button from JSON. A null JSON keeps the empty defaults,
 * and link and button are always non-null objects whose fields are empty when their JSON is
 * missing.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * Banner bubble (pop_config type 2, other_popups type 2): text, an optional link and button.
 */
public class BubbleEntity {
    public String popupKey = "";
    public String content = "";
    public LinkEntity link = new LinkEntity();
    public ButtonEntity button = new ButtonEntity();

    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        popupKey = json.optString("popup_key");
        content = json.optString("content");
        // LinkEntity.from fills an empty link when the key is missing, so getLink never returns
        // null.
        link = LinkEntity.from(json.optJSONObject("link"));
        button = ButtonEntity.from(json.optJSONObject("button"));
    }

    public String getPopupKey() {
        return popupKey;
    }

    public String getContent() {
        return content;
    }

    public LinkEntity getLink() {
        return link;
    }

    public ButtonEntity getButton() {
        return button;
    }
}
