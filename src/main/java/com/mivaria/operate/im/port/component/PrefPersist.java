/*
 * Static helpers that read and write typed values in the single app-wide preferences file, using
 * the context held by ImProvider. Each read checks contains first and returns the caller's default
 * when the key is absent. Each write opens a fresh editor and commits with apply, which returns
 * before the disk write finishes. Because getPrefs runs on every access, ImProvider must already
 * hold an app context before any call.
 */
package com.mivaria.operate.im.port.component;

import android.content.SharedPreferences;

import com.mivaria.operate.im.port.model.provider.ImProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PrefPersist {

    /**
     * Every call looks up the same file, "com_mivaria_im", so all static accessors share one store.
     */
    public static SharedPreferences getPrefs() {
        String processName = "com.mivaria.im".replaceAll("\\.", "_");
        return ImProvider.getAppContext().getSharedPreferences(processName, 0);
    }

    public static int getIntOrDefault(String key, int defaultValue) {
        // If the key holds a value of another type, getInt throws ClassCastException rather than
        // returning the default.
        return !(PrefPersist.getPrefs().contains(key)) ? defaultValue : PrefPersist.getPrefs().getInt(key, defaultValue);
    }

    public static long getLongOrDefault(String key, long defaultValue) {
        return !(PrefPersist.getPrefs().contains(key)) ? defaultValue : PrefPersist.getPrefs().getLong(key, defaultValue);
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        // The false fallback is never used, because the key is known to exist at this point.
        return !(PrefPersist.getPrefs().contains(key)) ? defaultValue : PrefPersist.getPrefs().getBoolean(key, false);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = PrefPersist.getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = PrefPersist.getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        String result = getString(key);
        return result == null ? defaultValue : result;
    }

    public static String getString(String key) {
        if (PrefPersist.getPrefs().contains(key)) {
            return getPrefs().getString(key, null);
        } else {
            return null;
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = PrefPersist.getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = PrefPersist.getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Each entry goes through putString, so every key gets its own editor and apply rather than
     * one batched commit; an empty map writes nothing.
     */
    public static void put(HashMap<String, String> kv) {
        Iterator si = kv.keySet().iterator();
        while (si.hasNext()) {
            String k = (String) si.next();
            String v = kv.get(k);
            putString(k, v);
        }
    }

    /**
     * Stores an empty string instead of removing the key, so contains stays true and
     * getStringOrDefault returns "" rather than the caller's default; use remove to make later
     * reads fall back to defaults.
     */
    public static void clearValue(String key) {
        PrefPersist.putString(key, "");
    }

    public static Map<String, ?> getAll() {
        return PrefPersist.getPrefs().getAll();
    }

    /**
     * After removal, every OrDefault getter returns the caller's default for this key.
     */
    public static void remove(String key) {
        SharedPreferences.Editor editor = PrefPersist.getPrefs().edit();
        editor.remove(key).apply();
    }
}
