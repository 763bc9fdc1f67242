/*
 * Holds one popup's fields read from a JSON object. parseJson copies each key into a field, and
 * nested objects become ButtonEntity, LinkEntity and ActionEntity values, so no getter returns
 * null except getDetail. Every field has a default, so an entity built without JSON, or parsed
 * from null, is still usable: empty strings, zero seconds and a dim of 0.5. The button text
 * getters render their HTML text as styled text.
 */
package com.mivaria.operate.anti.entity;

import android.text.Html;

import org.json.JSONObject;

/**
 * Play-time / curfew popup (pop_config type 1, offline type 1, other_popups type 5).
 */
public class AgaDialogEntity {
    public String popupKey = "";
    public String title = "";
    public String content = "";
    public ButtonEntity negativeButton = new ButtonEntity();
    public ButtonEntity positiveButton = new ButtonEntity();
    public ActionEntity action = new ActionEntity();
    public long totalSeconds;
    public long remainingSeconds;
    public String timeTemplate = "";
    public String remainingTemplate = "";
    public String beforeStartTitle = "";
    public String afterStartTitle = "";
    public String timeText = "";
    /**
     * The only field left null when the JSON has no detail object, so callers must check it before
     * use.
     */
    public LinkEntity detail;
    public LinkEntity link = new LinkEntity();
    public float dimAmount = 0.5f;
    public boolean logoutRequired;

    public void parseJson(JSONObject json) {
        // A null JSON keeps all defaults, including the 0.5 dim.
        if (json == null) {
            return;
        }
        popupKey = json.optString("popup_key");
        title = json.optString("title");
        content = json.optString("content");
        // A missing button object still yields a ButtonEntity with empty texts, so getNegativeText
        // and getPositiveText can always call getText.
        negativeButton = ButtonEntity.from(json.optJSONObject("negative"));
        positiveButton = ButtonEntity.from(json.optJSONObject("positive"));
        // Replaced on every parse, so an action type from an earlier parse does not remain when
        // the new JSON has no action.
        action = new ActionEntity();
        JSONObject actionJson = json.optJSONObject("action");
        if (actionJson != null) {
            action.type = actionJson.optString("type");
        }
        // optLong reads a missing key as 0; e.g. JSON with total_seconds 600 and no
        // remaining_seconds gives 600 and 0.
        totalSeconds = json.optLong("total_seconds");
        remainingSeconds = json.optLong("remaining_seconds");
        timeTemplate = json.optString("time_template");
        remainingTemplate = json.optString("remaining_template");
        beforeStartTitle = json.optString("before_start_title");
        afterStartTitle = json.optString("after_start_title");
        timeText = json.optString("time_text");
        JSONObject detailJson = json.optJSONObject("detail");
        // detail stays null unless the key holds an object, unlike link, which is always filled
        // with a LinkEntity.
        detail = detailJson == null ? null : LinkEntity.from(detailJson);
        link = LinkEntity.from(json.optJSONObject("link"));
        // The double is narrowed to float; a missing key gives 0.5, the same as the field's
        // initial value.
        dimAmount = (float) json.optDouble("dim_amount", 0.5);
        // Only the value 1 asks for logout; a missing key reads as 0.
        logoutRequired = json.optInt("logout") == 1;
    }

    public String getPopupKey() {
        return popupKey;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public CharSequence getNegativeText() {
        // Html.fromHtml renders the button text, e.g. "<b>OK</b>" shows OK in bold; an empty text
        // gives empty styled text.
        return Html.fromHtml(negativeButton.getText());
    }

    public CharSequence getPositiveText() {
        return Html.fromHtml(positiveButton.getText());
    }

    public ButtonEntity getNegativeButton() {
        return negativeButton;
    }

    public ButtonEntity getPositiveButton() {
        return positiveButton;
    }

    public ActionEntity getAction() {
        return action;
    }

    public long getTotalSeconds() {
        return totalSeconds;
    }

    public long getRemainingSeconds() {
        return remainingSeconds;
    }

    public String getTimeTemplate() {
        return timeTemplate;
    }

    public String getRemainingTemplate() {
        return remainingTemplate;
    }

    public String getBeforeStartTitle() {
        return beforeStartTitle;
    }

    public String getAfterStartTitle() {
        return afterStartTitle;
    }

    public String getTimeText() {
        return timeText;
    }

    public LinkEntity getDetail() {
        return detail;
    }

    public LinkEntity getLink() {
        return link;
    }

    public float getDimAmount() {
        return dimAmount;
    }

    public boolean isLogoutRequired() {
        return logoutRequired;
    }

    /**
     * What the popup leads to, e.g. "switch_account".
     */
    public static class ActionEntity {
        public String type = "";

        public String getType() {
            return type;
        }
    }
}
