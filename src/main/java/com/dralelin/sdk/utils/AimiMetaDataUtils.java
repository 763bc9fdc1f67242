package com.dralelin.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class AimiMetaDataUtils {
    /**
     * The application meta-data value as text ("" when absent). A numeric value such as 1001 is
     * stored as a number in the manifest bundle and comes back as "1001".
     */
    public static String getApplicationMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Checking for null first keeps a missing key from coming back as the text "null"; a
            // bundle without meta-data gives "" too.
            if (metaData == null || metaData.get(key) == null) {
                return "";
            }
            // String.valueOf also turns booleans into text, e.g. true gives "true".
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MTZXSDK", "meta-data " + key, e);
            return "";
        }
    }
}
