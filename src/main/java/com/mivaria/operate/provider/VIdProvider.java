/*
 * Keeps one visitor ID, chosen from the OAID, Android ID or device ID and saved in SdkPreference.
 */
package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkPreference;

public class VIdProvider {

    public static final String KEY_VID = "KEY_SDK_VID";
    public String vid;

    /**
     * Runs only while vid is null, so a value from loadVid or an earlier call wins. The first
     * non-empty of oaId, aid and deviceId is saved; e.g. empty oaId and aid "a1" give vid "a1".
     */
    public void initVid(String oaId, String aid, String deviceId) {
        if (vid != null) {
            AlLog.v("[IDS] vid already init, maybe local value adapted...");
            return;
        }

        AlLog.v("[IDS] init vid, oaId: %s, androidId: %s, deviceId: %s", oaId, aid, deviceId);
        if (!TextUtils.isEmpty(oaId)) {
            SdkPreference.set(KEY_VID, oaId);
            vid = oaId;
        } else if(!TextUtils.isEmpty(aid)) {
            SdkPreference.set(KEY_VID, aid);
            vid = aid;
        } else if(!TextUtils.isEmpty(deviceId)) {
            SdkPreference.set(KEY_VID, deviceId);
            vid = deviceId;
        } else {
            // With all three empty, vid becomes "" without being saved, which still makes hasVid
            // true and makes later calls return early.
            vid = "";
        }
    }

    /**
     * Leaves vid null when nothing is stored, so initVid can still choose one.
     */
    public void loadVid() {
        String oaId = SdkPreference.get(KEY_VID, "");
        if (!TextUtils.isEmpty(oaId)) {
            AlLog.v("[IDS] use local vid: %s", oaId);
            vid = oaId;
        }
    }

    public boolean hasVid() {
        return vid != null;
    }
}
