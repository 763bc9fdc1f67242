/*
 * Holds the one shared set of web speed-up settings that MyWebViewClientSystem.ruleOf reads for
 * each request. is_default chooses between the single filename rule and the four engine rules.
 * Until the setters run, is_default is false and filename is null, so no script is rewritten.
 */
package com.mivaria.operate.dll.WebClient;

import com.mivaria.operate.dll.WebEnginePreHook;

/**
 * <p>
 * Web speed-up settings
 */
public class WebEngineConf {
    private static final WebEngineConf INSTANCE = new WebEngineConf();

    public String speedUpWord;
    public String filename;
    public String changeword;
    public String replaceword;
    public boolean is_default;
    public WebEngineInfo webinfocc;
    public WebEngineInfo webinfolaya;
    public WebEngineInfo webinfococos;
    public WebEngineInfo webinfo_egret;

    public static WebEngineConf getInstance() {
        return INSTANCE;
    }

    public void setSpeedUpWord(String speedUpWord) {
        this.speedUpWord = speedUpWord;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setChangeword(String changeword) {
        this.changeword = changeword;
    }

    public void setReplaceword(String replaceword) {
        this.replaceword = replaceword;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }

    public void setWebinfocc(WebEngineInfo info) {
        this.webinfocc = info;
    }

    public void setWebinfolaya(WebEngineInfo info) {
        this.webinfolaya = info;
    }

    public void setWebinfococos(WebEngineInfo info) {
        this.webinfococos = info;
    }

    public void setWebinfo_egret(WebEngineInfo info) {
        this.webinfo_egret = info;
    }

    /**
     * This flag is stored on WebEnginePreHook, not on this object.
     */
    public void setIsWebSpeedUp(boolean webSpeedUp) {
        WebEnginePreHook.webSpeedUp = webSpeedUp;
    }
}
