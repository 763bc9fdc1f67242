/*
 * Holds an app id and gate URL, has the two-argument constructor set appkey to a fixed literal,
 * and fetches the version from AimiConfigInfo on each getVersion call.
 */
package com.dralelin.sdk.base;

public class AimiSDKVersionInfo {
    private String version="";
    public String appid="";
    public String appkey="";
    public String gateUrl="";

    public AimiSDKVersionInfo(String appid,  String gateUrl) {
        this.appid = appid;
        this.appkey = "YOUR_APP_KEY";
        this.gateUrl = gateUrl;
    }

    public String getVersion() {
        return version =AimiConfigInfo.getInstance().getAimiSDKVersion();
    }

    public AimiSDKVersionInfo(){}
}
