/*
 * Holds a real-name popup's key, title, tip and three buttons parsed from JSON. parse keeps the
 * defaults when given null, and each missing button object becomes an empty ButtonEntity. The
 * protocol is the one optional part: it stays null unless the JSON has a protocol object, so
 * callers must check getProtocol before use.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * Real-name authentication popup (pop_config type 3, other_popups type 3).
 */
public class AuthDialogEntity {
    public String popupKey = "";
    public String title = "";
    public String tip = "";
    public ButtonEntity cancelButton = new ButtonEntity();
    public ButtonEntity confirmButton = new ButtonEntity();
    public ButtonEntity submitButton = new ButtonEntity();
    /**
     * Null until parse finds a protocol object in the JSON.
     */
    public ProtocolEntity protocol;

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        popupKey = json.optString("popup_key");
        title = json.optString("title");
        tip = json.optString("tip");
        cancelButton = ButtonEntity.from(json.optJSONObject("cancel"));
        confirmButton = ButtonEntity.from(json.optJSONObject("confirm"));
        submitButton = ButtonEntity.from(json.optJSONObject("submit"));
        JSONObject protocolJson = json.optJSONObject("protocol");
        if (protocolJson != null) {
            // A new ProtocolEntity each time; its defaults are then replaced field by field below.
            protocol = new ProtocolEntity();
            protocol.title = protocolJson.optString("title");
            protocol.content = protocolJson.optString("content");
            protocol.acceptText = protocolJson.optString("accept_text");
            // Defaults to closable when the key is missing; only an explicit value other than 1,
            // such as 0, makes it not closable.
            protocol.closable = protocolJson.optInt("closable", 1) == 1;
        }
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

    public ButtonEntity getCancelButton() {
        return cancelButton;
    }

    public ButtonEntity getConfirmButton() {
        return confirmButton;
    }

    public ButtonEntity getSubmitButton() {
        return submitButton;
    }

    public ProtocolEntity getProtocol() {
        return protocol;
    }

    /**
     * The real-name protocol the player must accept before submitting.
     */
    public static class ProtocolEntity {
        public String title = "";
        public String content = "";
        public String acceptText = "";
        /**
         * Starts true, matching the default that parse uses when the closable key is missing.
         */
        public boolean closable = true;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getAcceptText() {
            return acceptText;
        }

        public boolean isClosable() {
            return closable;
        }
    }
}
