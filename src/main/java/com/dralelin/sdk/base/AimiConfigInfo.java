/*
 * Holds the SDK version string, fixed at 1.0.9, in one lazily created instance that
 * AimiSDKVersionInfo.getVersion reads.
 */
package com.dralelin.sdk.base;

public class AimiConfigInfo {
    private static AimiConfigInfo configInfo=null;
    private String aimiSDKVersion ="1.0.9";

    public static AimiConfigInfo getInstance() {

        if (configInfo == null) {
            configInfo = new AimiConfigInfo();
        }

        return configInfo;
    }

    public String getAimiSDKVersion() {
        return aimiSDKVersion;
    }


}
