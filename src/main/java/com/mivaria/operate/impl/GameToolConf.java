/*
 * Response model for the conf request. A reply counts as successful only when code is 0 and result
 * is not empty. parse splits the tool section into clicker, speed-up, floater and link settings.
 * section turns a missing or non-object key into an empty JSONObject, so each config constructor
 * gets a non-null object and falls back to its defaults.
 */
package com.mivaria.operate.impl;

import com.mivaria.operate.impl.clicker.ClickerConfig;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * <p>
 * Game tool config (section "tool" of the impl's conf answer): clicker, speed-up, floating window
 */
public class GameToolConf implements ResponseModel {
    public ClickerConfig clicker;
    public SpeedupConfig speedupConfig;
    public FloaterConfig floaterConfig;
    public Links links;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject result) {
        JSONObject tool = section(result, "tool");
        clicker = new ClickerConfig(section(tool, "clicker"));
        speedupConfig = new SpeedupConfig(section(tool, "speedup"));
        floaterConfig = new FloaterConfig(section(tool, "floater"));
        links = new Links(section(tool, "links"));
    }

    /**
     * Example: for {"tool": 5}, optJSONObject returns null and the caller gets {}; a null json
     * also gives {}.
     */
    public static JSONObject section(JSONObject json, String key) {
        JSONObject section = json == null ? null : json.optJSONObject(key);
        return section != null ? section : new JSONObject();
    }

    public static class Links {
        public final String clickerUrl;

        public Links(JSONObject json) {
            // optString yields an empty string when clicker_url is absent.
            clickerUrl = json.optString("clicker_url");
        }
    }
}
