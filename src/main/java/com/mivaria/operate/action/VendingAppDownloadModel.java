/*
 * Parses one JSON object into flat public fields and two nested Text objects that hold dialog
 * texts. parse reads every key with the opt readers, so a missing key gives an empty string or a
 * default and never throws. Text fills itself in its constructor and leaves all its fields null
 * when given no JSON.
 */
package com.mivaria.operate.action;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * The vending app's download settings (the config's "box" section)
 */
public class VendingAppDownloadModel {
    public String downloadUrl;
    public String packageName;
    public String cardImageUrl;
    public String cardText;
    public boolean cardFoldable;
    public Text downloadText;
    public Text updateText;

    public void parse(JSONObject json) {
        downloadUrl = json.optString("apk_download_url");
        packageName = json.optString("apk_download_package");
        cardImageUrl = json.optString("logo");
        cardText = json.optString("card");
        // Only the integer 1 makes the card foldable; a missing key reads as 0, so false.
        cardFoldable = json.optInt("fold_up", 0) == 1;
        // optJSONObject returns null for a missing key, and Text then keeps all four of its fields
        // null.
        downloadText = new Text(json.optJSONObject("download"));
        updateText = new Text(json.optJSONObject("upgrade"));
    }

    /** Texts of the download or the update dialog. */
    public static class Text {
        public String title;
        public String content;
        public String negativeText;
        public String positiveText;

        public Text(JSONObject json) {
            if (json == null) {
                return;
            }
            title = json.optString("title");
            content = json.optString("tips");
            JSONArray buttons = json.optJSONArray("buttons");
            if (buttons != null) {
                // The first button's name becomes the negative text and the second's the positive;
                // with a single button the positive text stays null.
                JSONObject first = buttons.optJSONObject(0);
                if (first != null) {
                    negativeText = first.optString("name");
                }
                JSONObject second = buttons.optJSONObject(1);
                if (second != null) {
                    positiveText = second.optString("name");
                }
            }
        }
    }
}
