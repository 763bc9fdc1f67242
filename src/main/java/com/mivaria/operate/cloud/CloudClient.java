package com.mivaria.operate.cloud;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The user's client of a cloud device, as the cloud container described it
 * ({"client_id": ..., ...}); without a client id the game runs on a plain device.
 */
public class CloudClient {
    public JSONObject info;

    public boolean isCloudEnabled() {
        // A missing or empty "client_id" counts as a plain device; optString gives "" for a
        // missing key.
        return info != null && !TextUtils.isEmpty(info.optString("client_id"));
    }

    public void update(JSONObject info) {
        this.info = info;
    }

    public String getInfo() {
        // Gives "", never null, when no info was set.
        return info == null ? "" : info.toString();
    }

    @Override
    public String toString() {
        return getInfo();
    }
}
