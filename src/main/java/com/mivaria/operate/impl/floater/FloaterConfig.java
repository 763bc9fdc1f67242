/*
 * Reads the floater settings from JSON, with false or an empty string for absent keys, and maps
 * the separately set engine name to EngineType.
 */
package com.mivaria.operate.impl.floater;

import org.json.JSONObject;

public class FloaterConfig {

    public boolean switched;

    public String jsFunc;

    public String engineType;

    public String gameContainer;

    public boolean cocosFixSize;

    public boolean hasCocosFixSizeKey;

    public FloaterConfig(JSONObject jSONObject) {
        this.switched = jSONObject.optBoolean("switched", false);
        // Records whether the cocos_fix_size key is present, so that an absent key can be told
        // apart from an explicit false; GameViewHelper uses its fallback rule only when the key is
        // absent.
        this.hasCocosFixSizeKey = jSONObject.has("cocos_fix_size");
        this.cocosFixSize = jSONObject.optBoolean("cocos_fix_size", false);
        this.gameContainer = jSONObject.optString("game_container", "");
        this.jsFunc = jSONObject.optString("js_func", "");
    }

    public void setEngineType(String str) {
        this.engineType = str;
    }

    @Override
    public String toString() {
        return "FloaterConfig{" + "switched=" + this.switched + ", engineType='" + this.engineType + '\'' + '}';
    }

    /**
     * The name is upper-cased before lookup, so "cocos" gives COCOS. An unset name, or one with no
     * matching constant, throws inside the try and falls back to UNKNOWN.
     */
    public EngineType getEngineType() {
        EngineType engineType;
        try {
            engineType = EngineType.valueOf(this.engineType.toUpperCase());
        } catch (Exception unused) {
            engineType = EngineType.UNKNOWN;
        }
        return engineType;
    }

    public enum EngineType {
        COCOS, UNITY, WEB, UNKNOWN, LAYA, EGRET
    }
}
