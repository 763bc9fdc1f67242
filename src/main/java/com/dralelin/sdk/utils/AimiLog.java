package com.dralelin.sdk.utils;

import android.app.Application;
import android.util.Log;

/**
 * Starts the SDK log: notes the app and its version at the head of this run's log.
 */
public class AimiLog {
    private static final String TAG = "MTZXSDK";

    public static void init(Application application) {
        // Stays empty when the version cannot be read, so the start line is still written.
        String version = "";
        try {
            version = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "AimiLog version", e);
        }
        LogToFileUtil.writeLog(TAG, "start " + application.getPackageName() + " " + version);
    }
}
