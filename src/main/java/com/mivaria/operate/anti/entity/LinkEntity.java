package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * A link of a popup: its text, the page url and the post id the vending app can open instead.
 */
public class LinkEntity {
    public String url = "";
    public String text = "";
    public int postId;

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        url = json.optString("url");
        text = json.optString("text");
        // A missing post_id reads as 0; missing url and text read as "".
        postId = json.optInt("post_id");
    }

    /**
     * Never returns null: a null object gives an empty link.
     */
    public static LinkEntity from(JSONObject json) {
        LinkEntity entity = new LinkEntity();
        entity.parse(json);
        return entity;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public int getPostId() {
        return postId;
    }
}
