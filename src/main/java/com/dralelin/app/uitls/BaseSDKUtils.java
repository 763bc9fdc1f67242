package com.dralelin.app.uitls;

import android.util.Log;

/**
 * Log helper of the app shell: one tag and a switch that turns debug logging on or off.
 */
public class BaseSDKUtils {
    public static String TAG = "MTZXSDK";

    /**
     * Logging starts on; isLog(false) silences logD for every caller, because the switch is
     * static.
     */
    private static boolean isLog = true;

    /**
     * 日志开关
     */
    public static void isLog(boolean log) {
        isLog = log;
    }

    public static void logD(String tag, String msg) {
        if (isLog) {
            Log.d(tag, msg);
        }
    }
}
