/*
 * Holds two buttons parsed from the negative and positive objects of one JSON. Both are always
 * non-null ButtonEntity values, and the text getters render each button's HTML text for display.
 */
package com.mivaria.operate.anti.entity;

import android.text.Html;

import org.json.JSONObject;

/**
 * The two buttons of the health (failure) dialog, from the config's health.buttons.
 */
public class ButtonsEntity {
    public ButtonEntity negativeButton = new ButtonEntity();
    public ButtonEntity positiveButton = new ButtonEntity();

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing key gives a button with empty fields rather than null.
        negativeButton = ButtonEntity.from(json.optJSONObject("negative"));
        positiveButton = ButtonEntity.from(json.optJSONObject("positive"));
    }

    public CharSequence getNegativeText() {
        // An empty button text renders as empty styled text.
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
