/*
 * Small static helpers of the SDK: testing text for emptiness, lenient integer parsing, dumping a
 * string map to the debug log, and reading battery charge as a percentage.
 */
package com.dralelin.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
            // trim lets " 42 " parse as 42; a null str throws inside the try and lands in the
            // catch, as do "4.2" and values past int range.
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
     * 当前电量百分比，格式 "88"，from the sticky battery broadcast (throws when there is none).
     */
    public static String getCurrentBatteryLevel(Context context) {
        // Passing a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying before dividing keeps integer precision: level 44 on scale 50 gives 4400 /
        // 50 = 88.
        return String.valueOf(level * 100 / scale);
    }
}
