package com.dralelin.sdk.utils;

import org.json.JSONObject;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class AssetJsonReader {
    /**
     * The asset as UTF-8 text, "" when it cannot be read.
     */
    public static String readAssetFile(Context context, String fileName) {
        byte[] bytes = AndroidAppUtils.readAssetBytes(context, fileName);
        // Same read as readAssetText, but failure gives "" instead of null.
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The value of key in the JSON object as text, "" when the key is absent or the JSON is bad.
     */
    public static String getJsonString(String json, String key) {
        try {
            // optString turns a non-string value into text, e.g. 5 gives "5"; text that is not a
            // JSON object lands in the catch.
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
