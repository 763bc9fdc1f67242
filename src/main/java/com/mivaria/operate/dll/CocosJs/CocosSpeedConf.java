/*
 * Reads the Cocos speed-up settings from the init_type object of an answer.
 */
package com.mivaria.operate.dll.CocosJs;

import org.json.JSONObject;

/**
 * <p>
 * Cocos native speed-up settings of the tool-gameFeature answer
 */
public class CocosSpeedConf {
    public final InitType initType;

    public CocosSpeedConf(JSONObject result) {
        JSONObject init = result.optJSONObject("init_type");
        // A missing init_type is parsed as an empty object. That gives type -1 and empty change
        // and replace words, so initType is never null.
        initType = new InitType(init != null ? init : new JSONObject());
    }

    public static class InitType {
        public final int type;
        public final String changeWord;
        public final String replaceWord;

        public InitType(JSONObject json) {
            type = json.optInt("type", -1);
            changeWord = json.optString("change_word");
            replaceWord = json.optString("replace_word");
        }
    }
}
