/*
 * Response model for the games popup. isSuccess applies lint checks on code and result, and parse
 * fills the header texts, the main package fields from the bottom object and one GameInfo per
 * object in download_games. Key lookups inside present objects use optString, so missing keys
 * there become empty strings.
 */
package com.mivaria.operate.impl.message.review;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamesPopupWindowModel implements ResponseModel {

    public String topText;
    public String content;
    public String bottomText;
    public String apkUrl;
    public String apkLogo;
    public String apkLogoTitle;
    /**
     * Filled by parse in array order. The popup maps row index to list index, so the order must be
     * kept.
     */
    public final List<GameInfo> games = new ArrayList<>();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // Chains two lint checks, code against 0 and result as non-empty, and returns the outcome
        // of running them on the response.
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        topText = json.optString("top_text");
        content = json.optString("content");

        // Without a bottom object, the four main package fields stay null rather than empty.
        JSONObject itemJson = json.optJSONObject("bottom");
        if (itemJson != null) {
            bottomText = itemJson.optString("text");
            apkUrl = itemJson.optString("apk_url");
            apkLogo = itemJson.optString("apk_logo");
            apkLogoTitle = itemJson.optString("apk_logo_title");
        }

        JSONArray itemArr = json.optJSONArray("download_games");
        // Array entries that are not JSON objects are skipped, so the list can be shorter than the
        // array.
        if (itemArr != null && itemArr.length() > 0) {
            GameInfo gi;
            for (int i = 0; i < itemArr.length(); i++) {
                itemJson = itemArr.optJSONObject(i);
                if (itemJson != null) {
                    gi = new GameInfo(itemJson);
                    games.add(gi);
                }
            }
        }
    }

    public String getTopText() {
        return topText;
    }

    public String getContent() {
        return content;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getApkLogo() {
        return apkLogo;
    }

    public String getApkLogoTitle() {
        return apkLogoTitle;
    }

    public static class GameInfo {

        public final String id;
        public final String name;
        public final String logo;
        public final String desc;
        public final String gameTag;
        public final String hideSpedApk;

        /**
         * Not read from JSON. It starts false and is set once the game's card exposure is
         * reported, so each card is reported at most once per model instance.
         */
        public boolean exposed;

        public GameInfo(JSONObject json) {
            id = json.optString("id");
            name = json.optString("name");
            logo = json.optString("logo");
            desc = json.optString("desc");
            gameTag = json.optString("game_tag");
            hideSpedApk = json.optString("hide_sped_apk");
        }

        public String getDesc() {
            return desc;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public String getLogo() {
            return logo;
        }

        public String getGameTag() {
            return gameTag;
        }

        public String getHideSpedApk() {
            return hideSpedApk;
        }

        public boolean getExposed() {
            return exposed;
        }

        public void setExposed(boolean exposed) {
            this.exposed = exposed;
        }

    }

    public List<GameInfo> getGames() {
        return games;
    }

}
