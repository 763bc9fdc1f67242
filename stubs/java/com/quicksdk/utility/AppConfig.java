// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk.utility;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The aggregation SDK's channel settings, from the asset quicksdk_config.json (loaded by
 * Sdk.init): "channel" (the adapter package under com.quicksdk.apiadapter), "channel_type" (the
 * prefix of the channel order ids), the channel's values (channel_game_id, screenOrientation,
 * channel_full_screen, callbackUrl) and "extras" (read by Extend).
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private JSONObject config = new JSONObject();

    public static AppConfig getInstance() {
        return instance;
    }

    public void load(Context context) {
        try (InputStream in = context.getAssets().open("quicksdk_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            config = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("QuickSDK", "quicksdk_config.json not read", e);
            config = new JSONObject();
        }
    }

    /**
     * Null when the key is absent.
     */
    public String getConfigValue(String key) {
        return config.has(key) ? config.optString(key) : null;
    }

    public int getChannelType() {
        return config.optInt("channel_type");
    }
}
