// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk;

import com.quicksdk.utility.AppConfig;

import org.json.JSONObject;

/**
 * Extra settings of the channel: the "extras" object of the aggregation config.
 */
public class Extend {
    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    /**
     * "" when the key is absent.
     */
    public String getExtrasConfig(String key) {
        String extras = AppConfig.getInstance().getConfigValue("extras");
        try {
            return extras == null ? "" : new JSONObject(extras).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
