/*
 * Keeps one private preferences file keyed by uid, with an integer count of seconds for each uid.
 * addDuration reads the current value, adds to it and writes the sum back.
 */
package com.mivaria.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * Seconds played per uid that no heartbeat has reported yet; sent by the final heartbeat.
 */
public class AntiSharedPreferences {
    public static final String NAME = "com.mivaria.operate.anti.duration";

    public static SharedPreferences preferences() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void addDuration(String uid, int seconds) {
        setDuration(uid, getDuration(uid) + seconds);
    }

    public static int getDuration(String uid) {
        // String.valueOf turns a null uid into the key "null", so a null uid still has its own
        // entry; a missing key reads as 0.
        return preferences().getInt(String.valueOf(uid), 0);
    }

    public static void setDuration(String uid, int seconds) {
        // apply updates the in-memory value at once, so an immediate getDuration sees it, while
        // the write to disk happens in the background.
        preferences().edit().putInt(String.valueOf(uid), seconds).apply();
    }
}
