// Stand-in for the ByteDance ad conversion SDK (com.bytedance.ads.convert), an ad service: plain,
// called members only; it keeps the settings it is given.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {

    public interface OaidCallback {
        String oaid();
    }

    public interface AndroidIdCallback {
        String androidId();
    }

    public boolean autoSendLaunchEvent, enableLog, playSessionEnable, enableOAID;
    public OaidCallback oaidCallback;
    public AndroidIdCallback androidIdCallback;

    public void setAutoSendLaunchEvent(boolean value) {
        autoSendLaunchEvent = value;
    }

    public void setEnableLog(boolean value) {
        enableLog = value;
    }

    public void setPlaySessionEnable(boolean value) {
        playSessionEnable = value;
    }

    public void setEnableOAID(boolean value) {
        enableOAID = value;
    }

    public void setCustomOaidCallback(OaidCallback callback) {
        oaidCallback = callback;
    }

    public void setCustomAndroidIDCallback(AndroidIdCallback callback) {
        androidIdCallback = callback;
    }
}
