/*
 * Plain holder for a welfare message. parse copies ac_id, image, enter, title and group_id from
 * the JSON. localPath is not set here; Welfare.loadImage fills it in later.
 */
package com.mivaria.operate.impl.message.welfare;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareModel {

    public String acId;

    public String imageUrl;

    public JSONObject enterAction;

    public String localPath;

    public String title;
    public String groupId;

    public static WelfareModel parse(JSONObject jsonObject) throws JSONException {
        WelfareModel model = new WelfareModel();
        // Null input yields a model with every field null. Otherwise a missing string key becomes
        // "" and a missing enter object becomes null.
        if (jsonObject != null) {
            model.acId = jsonObject.optString("ac_id");
            model.imageUrl = jsonObject.optString("image");
            model.enterAction = jsonObject.optJSONObject("enter");
            model.title = jsonObject.optString("title");
            model.groupId = jsonObject.optString("group_id");
        }
        return model;
    }

}
