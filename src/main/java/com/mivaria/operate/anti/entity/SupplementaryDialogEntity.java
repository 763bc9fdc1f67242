/*
 * Parses a guest popup's title, destroy text, tip and two buttons from JSON; with a null JSON
 * every field keeps its empty default. The text getters pass each button's text through
 * Html.fromHtml so that markup shows styled, while the raw buttons stay available for their action
 * and popup key.
 */
package com.mivaria.operate.anti.entity;

import android.text.Html;

import org.json.JSONObject;

/**
 * Guest (supplementary) popup (other_popups type 1).
 */
public class SupplementaryDialogEntity {
    public String title = "";
    /**
     * Read from the destroy key as a plain string; unlike the button texts it is not rendered as
     * HTML here.
     */
    public String destroy = "";
    public String tip = "";
    public ButtonEntity negativeButton = new ButtonEntity();
    public ButtonEntity positiveButton = new ButtonEntity();

    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        title = json.optString("title");
        destroy = json.optString("destroy");
        tip = json.optString("tip");
        negativeButton = ButtonEntity.from(json.optJSONObject("negative"));
        positiveButton = ButtonEntity.from(json.optJSONObject("positive"));
    }

    public String getTitle() {
        return title;
    }

    public String getDestroy() {
        return destroy;
    }

    public String getTip() {
        return tip;
    }

    public CharSequence getNegativeText() {
        // Always gets a string, since parseJson always installs a ButtonEntity whose text defaults
        // to an empty string.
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
}
