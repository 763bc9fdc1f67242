/*
 * Reads the web speed-up settings from an answer. These include the init_type rule, the speed
 * gear, a rules-first flag and one optional rule for each of the four web engines.
 */
package com.mivaria.operate.dll.WebClient;

import org.json.JSONObject;

/**
 * <p>
 * Web speed-up settings of the tool-gameFeature answer
 */
public class SpeedConf {
    public final InitType initType;
    public final String webSpeedGear;
    public final int webRulesFirst;
    public final WebRule ccWeb;
    public final WebRule layaWeb;
    public final WebRule cocosWeb;
    public final WebRule egretWeb;

    public SpeedConf(JSONObject result) {
        JSONObject init = result.optJSONObject("init_type");
        // A missing init_type gives type -1 and empty strings, so initType is never null.
        initType = new InitType(init != null ? init : new JSONObject());
        webSpeedGear = result.optString("web_speed_gear");
        // A missing web_rules_first reads as 0, and a missing web_speed_gear as an empty string.
        webRulesFirst = result.optInt("web_rules_first");
        // Engine rules are null when their object is absent, so callers must check each one before
        // use.
        ccWeb = WebRule.of(result.optJSONObject("cc_web"));
        layaWeb = WebRule.of(result.optJSONObject("laya_web"));
        cocosWeb = WebRule.of(result.optJSONObject("cocos_web"));
        egretWeb = WebRule.of(result.optJSONObject("egret_web"));
    }

    public static class InitType {
        public final int type;
        public final String changeWord;
        public final String replaceWord;
        public final String fileName;

        public InitType(JSONObject json) {
            type = json.optInt("type", -1);
            changeWord = json.optString("change_word");
            replaceWord = json.optString("replace_word");
            fileName = json.optString("file_name");
        }
    }

    public static class WebRule {
        public final String matchReg;
        public final String changeWord;
        public final String replaceWord;

        public WebRule(JSONObject json) {
            matchReg = json.optString("match_reg");
            changeWord = json.optString("change_word");
            replaceWord = json.optString("replace_word");
        }

        /**
         * Returning null here keeps absent engines apart from engines whose fields are empty.
         */
        public static WebRule of(JSONObject json) {
            return json == null ? null : new WebRule(json);
        }
    }
}
