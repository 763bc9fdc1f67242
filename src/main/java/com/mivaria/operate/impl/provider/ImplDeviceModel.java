/*
 * Builds the device part of request bodies and caches a few device fields. devBodyWithExtras
 * starts from the provider's devBody map, adds emulator and device flags plus the token, and
 * returns it for requests. parseDevBody reads GAME_KEY, UDID, SDK_VERSION and HOSTPACKAGENAME from
 * the same map's "device" JSON into public fields that other providers read after init.
 */
package com.mivaria.operate.impl.provider;

import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.IDLLProvider;
import com.mivaria.operate.impl.support.DLLDevice;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.EmulatorInfo;

import java.util.Map;

public class ImplDeviceModel {

    public String gameKey = "";
    public String udid = "";
    public String sdkVersion = "";
    public int mainVersionCode = 0;
    public String hostPackageName = "";

    public Map<String, String> devBodyWithExtras() {
        IDLLProvider provider = DLLImplApk.singleton().getProvider();
        Map<String, String> ret = provider.devBody();

        EmulatorInfo emulatorInfo = DLLDevice.getEmulatorInfo();
        // The "emulator" entry is added only when detection succeeds; otherwise that key is left
        // as the provider supplied it.
        if (emulatorInfo.detected) { // 模拟器信息
            ret.put("emulator", emulatorInfo.describe());
        }

        // 设备信息
        DLLJson devJson = new DLLJson(ret.get("device"));
        devJson.put("HAS_ISULAD", DLLDevice.hasIsulad());
        devJson.put("IS_EMULATOR", DLLDevice.isEmulator());
        // The device JSON is written back as a string because the map holds only string values.
        ret.put("device", devJson.toString());

        ret.put("token", provider.getToken());
        return ret;
    }

    public String getDeviceJson() {
        Map<String, String> deviceMap = DLLImplApk.singleton().getProvider().devBody();
        return deviceMap.get("device");
    }

    public boolean hasClientInfo() {
        Map<String, String> deviceMap = DLLImplApk.singleton().getProvider().devBody();
        return deviceMap.containsKey("client");
    }

    public void parseDevBody() {
        Map<String, String> ret = DLLImplApk.singleton().getProvider().devBody();

        DLLJson devJson = new DLLJson(ret.get("device"));

        gameKey = devJson.optString("GAME_KEY", "");
        udid = devJson.optString("UDID", "");
        sdkVersion = devJson.optString("SDK_VERSION", "");
        if (!TextUtils.isEmpty(sdkVersion)) {
            String[] sdkVersionSegments = sdkVersion.split("\\.");
            if (sdkVersionSegments.length == 4) {
                mainVersionCode = Integer.parseInt(sdkVersionSegments[3]);
            }
        }
        hostPackageName = devJson.optString("HOSTPACKAGENAME", "");
    }

    @Override
    public String toString() {
        // devBodyWithExtras runs again here, so each print queries the provider and emulator
        // detection.
        return "ImplDeviceModel{" +
                "devBody=" + devBodyWithExtras() +
                ", gameKey='" + gameKey + '\'' +
                ", udid='" + udid + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", mainVersionCode=" + mainVersionCode +
                ", hostPackageName='" + hostPackageName + '\'' +
                '}';
    }
}
