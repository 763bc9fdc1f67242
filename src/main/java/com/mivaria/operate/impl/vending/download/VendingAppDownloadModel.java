/*
 * Holds the vending app download configuration parsed from one JSON object: URL, package, names,
 * card content, fold flag, the download and upgrade dialog texts, and their tip texts. parse fills
 * every field through the org.json opt getters, so absent keys give empty strings, zero or false
 * rather than exceptions. The nested models are rebuilt on every call.
 */
package com.mivaria.operate.impl.vending.download;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendingAppDownloadModel {
    public String downloadUrl; // 下载地址
    public String packageName; // 包名
    public String downloadName; // apk名称
    public String versionName; // 版本号
    public String logo; // 卡片类网络图片
    public String card; // 卡片类文案
    public String miniDefault;
    public String miniWelfare;
    public String miniChat;
    public BaseModel downloadModel; // 下载
    public BaseModel upgradeModel; // 升级
    public TipModel downloadTip; // 下载提示
    public TipModel installTip; // 安装提示
    public boolean foldUp;//卡片内容是否折叠

    public void parse(JSONObject json) {
        // A missing key gives an empty string here, not an exception.
        downloadUrl = json.optString("apk_download_url");
        packageName = json.optString("apk_download_package");
        downloadName = json.optString("apk_download_name");
        versionName = json.optString("version_name");
        logo = json.optString("logo");
        card = json.optString("card");
        // Only the integer 1 folds the card; a missing key or any other value gives false.
        foldUp = json.optInt("fold_up", 0) == 1;

        JSONObject versions = json.optJSONObject("mini_versions");
        // Without mini_versions, the three mini fields keep their previous values, which are null
        // on a new object.
        if (null != versions) {
            miniDefault = versions.optString("default");
            miniWelfare = versions.optString("welfare");
            miniChat = versions.optString("chat");
        }
        // Always replaced with new objects. A missing section gives a BaseModel whose fields are
        // all null or a TipModel whose text is empty.
        downloadModel = new BaseModel(json.optJSONObject("download"));
        upgradeModel = new BaseModel(json.optJSONObject("upgrade"));
        downloadTip = new TipModel(json.optJSONObject("download_tip"));//提示
        installTip = new TipModel(json.optJSONObject("install_tip"));
    }

    public static class BaseModel {
        public String title;
        public String tips;
        public String firstButtonName;
        public String secondButtonName;

        public BaseModel(JSONObject json) {
            // A null section leaves all four strings null.
            if (null == json) {
                return;
            }
            title = json.optString("title");
            tips = json.optString("tips");
            JSONArray buttons = json.optJSONArray("buttons");
            if (null != buttons) {
                // Buttons are read by position: index 0 names the first button and index 1 the
                // second. A missing entry leaves that name null.
                JSONObject first = buttons.optJSONObject(0);
                if (null != first) {
                    firstButtonName = first.optString("name");
                }
                JSONObject second = buttons.optJSONObject(1);
                if (null != second) {
                    secondButtonName = second.optString("name");
                }
            }
        }
    }

    /**
     * 下载、安装提示文案配置
     */
    public static class TipModel {
        /**
         * Defaults to empty strings and an install count of zero, so a missing section still
         * yields non-null text.
         */
        public String title = ""; // 标题
        public String button = "";
        public String leftButton = "";
        public String rightButton = "";
        public String cardTitle = "";
        public int installCount;

        public TipModel(JSONObject json) {
            if (null == json) {
                return;
            }
            title = json.optString("title");
            button = json.optString("button"); // 按钮文案
            leftButton = json.optString("left_button");//左按钮
            rightButton = json.optString("right_button");//右按钮
            cardTitle = json.optString("card_title"); // 卡片标题
            installCount = json.optInt("install_count"); // 安装次数
        }
    }
}
