/*
 * Holds a real-name sync popup parsed from one JSON object: its texts, five buttons, two text
 * blocks and the icons and names of an internal and an external channel. parse copies each key
 * into its field. A null JSON keeps every default, and missing nested objects become empty
 * ButtonEntity or TextEntity values, so no getter returns null. TextEntity keeps only the content
 * string of its object.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * Real-name sync popup (pop_config type 7): take the real name from another channel.
 */
public class SyncEntity {
    public String popupKey = "";
    public String title = "";
    public String tip = "";
    /**
     * commit, account and manualInput are parsed the same way as the cancel and submit buttons,
     * each holding one choice's action, text and popup key.
     */
    public ButtonEntity commit = new ButtonEntity();
    public ButtonEntity account = new ButtonEntity();
    public ButtonEntity manualInput = new ButtonEntity();
    public TextEntity destroy = new TextEntity();
    public TextEntity link = new TextEntity();
    /**
     * The four channel fields are plain strings read straight from the JSON; a missing key gives
     * an empty string.
     */
    public String internalChannelIcon = "";
    public String internalChannelName = "";
    public String externalChannelIcon = "";
    public String externalChannelName = "";
    public ButtonEntity cancelButton = new ButtonEntity();
    public ButtonEntity submitButton = new ButtonEntity();

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        popupKey = json.optString("popup_key");
        title = json.optString("title");
        tip = json.optString("tip");
        commit = ButtonEntity.from(json.optJSONObject("commit"));
        account = ButtonEntity.from(json.optJSONObject("account"));
        manualInput = ButtonEntity.from(json.optJSONObject("manual_input"));
        // TextEntity.from keeps only the content string; any other keys of the destroy and link
        // objects are dropped.
        destroy = TextEntity.from(json.optJSONObject("destroy"));
        // link is a TextEntity here, not a LinkEntity, so it has no url or post id of its own.
        link = TextEntity.from(json.optJSONObject("link"));
        internalChannelIcon = json.optString("internal_channel_icon");
        internalChannelName = json.optString("internal_channel_name");
        externalChannelIcon = json.optString("external_channel_icon");
        externalChannelName = json.optString("external_channel_name");
        cancelButton = ButtonEntity.from(json.optJSONObject("cancel"));
        submitButton = ButtonEntity.from(json.optJSONObject("submit"));
    }

    public String getPopupKey() {
        return popupKey;
    }

    public String getTitle() {
        return title;
    }

    public String getTip() {
        return tip;
    }

    public ButtonEntity getCommit() {
        return commit;
    }

    public ButtonEntity getAccount() {
        return account;
    }

    public ButtonEntity getManualInput() {
        return manualInput;
    }

    public TextEntity getDestroy() {
        return destroy;
    }

    public TextEntity getLink() {
        return link;
    }

    public String getInternalChannelIcon() {
        return internalChannelIcon;
    }

    public String getInternalChannelName() {
        return internalChannelName;
    }

    public String getExternalChannelIcon() {
        return externalChannelIcon;
    }

    public String getExternalChannelName() {
        return externalChannelName;
    }

    public ButtonEntity getCancelButton() {
        return cancelButton;
    }

    public ButtonEntity getSubmitButton() {
        return submitButton;
    }

    /**
     * A text block of the popup (HTML with labels).
     */
    public static class TextEntity {
        /**
         * Holds the text as sent, HTML and labels included; this class does not render it.
         */
        public String content = "";

        /**
         * Returns an entity with empty content when the JSON is null, and also when the object has
         * no content key.
         */
        public static TextEntity from(JSONObject json) {
            TextEntity entity = new TextEntity();
            if (json != null) {
                entity.content = json.optString("content");
            }
            return entity;
        }

        public String getContent() {
            return content;
        }
    }
}
