/*
 * Holds the review popup's content, parsed from a server response. isSuccess accepts a response
 * only when the JSONLint checks pass for code equal to 0 and a non-empty result. parse then reads
 * id and apk_url from the top level, the logo from game_info, and the top text, content and button
 * labels from body. Fields whose enclosing object is missing stay null.
 */
package com.mivaria.operate.impl.message.review;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewPopupWindowModel implements ResponseModel {

    public String id;

    public String top;
    public String content;
    public String firstButtonText;
    public String secondButtonText;

    public String logo;
    public String apkUrl;

    public String getContent() {
        return content;
    }

    public String getFirstButtonText() {
        return firstButtonText;
    }

    public String getSecondButtonText() {
        return secondButtonText;
    }

    public String getLogo() {
        return logo;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getId() {
        return id;
    }

    public String getTop() {
        return top;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject responseData) {
        // The checks are chained, and on evaluates both against the whole response object.
        return new JSONLint().same(0, "code")
                .notEmpty("result").on(responseData);
    }

    @Override
    public void parse(JSONObject responseData) {
        // optString returns "" for a missing key, so id and apkUrl are never null after parse.
        // Logo, top and content stay null only when game_info or body is absent.
        id = responseData.optString("id");
        apkUrl = responseData.optString("apk_url");
        JSONObject gameInfo = responseData.optJSONObject("game_info");
        if (gameInfo != null) {
            logo = gameInfo.optString("logo");
        }
        JSONObject body = responseData.optJSONObject("body");
        if (body != null) {
            top = body.optString("top");
            content = body.optString("content");
            JSONArray buttonArray = body.optJSONArray("button");
            if (buttonArray != null) {
                // With two or more entries only the first two are read. With one, the second text
                // stays null. With an empty array, both texts stay null.
                if (buttonArray.length() > 1) {
                    firstButtonText = buttonArray.optJSONObject(0).optString("text");
                    secondButtonText = buttonArray.optJSONObject(1).optString("text");
                } else if (buttonArray.length() > 0) {
                    firstButtonText = buttonArray.optJSONObject(0).optString("text");
                }
            }
        }
    }

}
