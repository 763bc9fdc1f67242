package com.dralelin.sdk.utils;

import android.content.Context;
import android.os.BatteryManager;
import android.util.Log;

import java.util.Map;

public class AimiStringUtils {
    private static final String TAG = "MTZXSDK";

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A missing or non-numeric text gives 0.
     */
    public static int str2Int(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void printMap(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Log.d(TAG, entry.getKey() + "=" + entry.getValue());
        }
    }

    /**
     * 当前电量百分比，格式 "88"
     */
    public static String getCurrentBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return String.valueOf(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }
}
