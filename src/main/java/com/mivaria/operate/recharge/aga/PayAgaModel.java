/*
 * Reads the age-check dialog's settings from a JSON object into final fields that are fixed at
 * construction, and treats a null object like an empty one.
 */
package com.mivaria.operate.recharge.aga;

import org.json.JSONObject;

/**
 * Texts of the pay age-check dialog, from the server's refusal (code 9000).
 */
public class PayAgaModel {
    public final boolean showNegative;
    public final boolean showPositive;
    public final boolean showDetail;
    public final String negativeText;
    public final String positiveText;
    public final String title;
    public final String content;
    public final String detailUrl;
    public final int detailId;

    public PayAgaModel(JSONObject data) {
        JSONObject json = data == null ? new JSONObject() : data;
        negativeText = json.optString("negative_text");
        positiveText = json.optString("positive_text");
        // An explicit show_negative or show_positive flag wins, and only the value 1 means shown;
        // without the flag, a button is shown exactly when its text is non-empty.
        showNegative = json.optInt("show_negative", negativeText.isEmpty() ? 0 : 1) == 1;
        showPositive = json.optInt("show_positive", positiveText.isEmpty() ? 0 : 1) == 1;
        title = json.optString("title");
        content = json.optString("content");
        detailUrl = json.optString("detail_url");
        detailId = json.optInt("detail_id");
        // showDetail has no text fallback: an absent show_detail reads as 0, so the detail stays
        // hidden.
        showDetail = json.optInt("show_detail") == 1;
    }
}
