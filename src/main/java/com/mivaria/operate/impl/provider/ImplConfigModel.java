/*
 * Holds the config response: isSuccess accepts a body only when JSONLint finds a non-empty
 * "result", and parse then splits that result into five nested section objects. Each section reads
 * its own keyed sub-object through getSection, so a missing or non-object section becomes an empty
 * JSONObject and every field falls back to its optString or optInt default instead of failing.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.impl.vending.download.VendingAppDownloadModel;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class ImplConfigModel implements ResponseModel {
    public Basic basic;
    public Statistics statistics;
    public VendingApp vendingApp;
    public Info info;
    public PopupConfig popupConfig;

    @Override
    public boolean isSuccess(int errno, JSONObject body) {
        // Only the presence of a non-empty "result" decides success; errno is not consulted here.
        return new JSONLint().notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        // The key passed to each section is the JSON name it reads; vendingApp comes from "box"
        // and popupConfig from "popup".
        basic = new Basic(result, "basic");
        statistics = new Statistics(result, "statistics");
        vendingApp = new VendingApp(result, "box");
        info = new Info(result, "info");
        popupConfig = new PopupConfig(result, "popup");
    }

    public static JSONObject getSection(JSONObject result, String sec) {
        return optJsonObject(result, sec);
    }

    /**
     * Never returns null: a null json, an absent key or a value that is not an object all yield a
     * fresh empty JSONObject, which lets every section constructor read fields without null
     * checks.
     */
    public static JSONObject optJsonObject(JSONObject json, String key) {
        if (json != null) {
            JSONObject ret = json.optJSONObject(key);
            if (ret != null) {
                return ret;
            }
        }
        return new JSONObject();
    }

    public static class Basic {
        public final String name;
        public final String packageName;
        public final String clientId;
        public final String runtime;
        public final String funcRefresh;
        public final String supportFullScreen;
        public final int activityReqTime;

        public Basic(JSONObject rawData, String key) {
            JSONObject json = getSection(rawData, key);
            this.name = json.optString("name");
            this.packageName = json.optString("package");
            this.clientId = json.optString("client_id");
            this.runtime = json.optString("runtime");
            this.funcRefresh = json.optString("func_refresh");
            // Defaults differ by field: a missing support_full_screen reads as "0", a missing
            // activity_req_time as -1, and the other strings as empty.
            this.supportFullScreen = json.optString("support_full_screen", "0");
            this.activityReqTime = json.optInt("activity_req_time", -1);
        }
    }

    public static class Statistics {
        public final String collectUrl, clickUrl;

        public Statistics(JSONObject rawData, String key) {
            JSONObject json = getSection(rawData, key);
            this.collectUrl = json.optString("collect_url");
            this.clickUrl = json.optString("click_url");
        }
    }

    public static class VendingApp {
        public final VendingAppDownloadModel downloadModel;
        public final String downloadUrl;
        public final String apkDownloadUrl;

        public VendingApp(JSONObject rawData, String key) {
            // The same "box" object feeds both URL fields and the download model's own parse.
            JSONObject json = getSection(rawData, key);
            this.downloadUrl = json.optString("download_url");
            this.apkDownloadUrl = json.optString("apk_download_url");
            this.downloadModel = new VendingAppDownloadModel();
            this.downloadModel.parse(json);
        }
    }

    public static class Info {
        public final String key;

        public Info(JSONObject rawData, String key) {
            this.key = getSection(rawData, key).optString("key");
        }
    }

    public static class PopupConfig {
        /** Vending app classify shown by the games popup's main button. */
        public final String gamesConfig;

        public PopupConfig(JSONObject rawData, String key) {
            this.gamesConfig = getSection(rawData, key).optString("games_classify_id");
        }
    }

    @Override
    public String toString() {
        // Only basic and vendingApp are printed; the nested classes keep Object's default
        // toString.
        return "DLLConfigModel{" +
                "basic=" + basic +
                ", vendingApp=" + vendingApp +
                '}';
    }
}
