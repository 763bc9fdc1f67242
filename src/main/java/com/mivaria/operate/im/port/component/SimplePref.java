/*
 * Each instance wraps one preferences file chosen at construction and offers typed reads that
 * return the caller's default for absent keys, plus writes committed with apply. Doubles have no
 * native preferences type, so putDouble stores them as text and getDoubleOrDefault parses them
 * back. All writers except putFloat are synchronized on the instance, while getStringSetOrDefault
 * is the only synchronized reader.
 */
package com.mivaria.operate.im.port.component;

import android.content.SharedPreferences;

import com.mivaria.operate.im.port.model.provider.ImProvider;

import java.util.Map;
import java.util.Set;

/**
 * Wraps one SharedPreferences file named "com_mivaria_im" plus refName, with no separator between
 * them.
 */
public class SimplePref {
    /**
     * Opened once in the constructor with mode 0, which is private to the app.
     */
    public final SharedPreferences prefs;

    public SimplePref(String refName) {
        String processName = "com.mivaria.im".replaceAll("\\.", "_");
        // Example: refName "multi_pref_select_abc_cfg" from MultiPersist gives the file
        // "com_mivaria_immulti_pref_select_abc_cfg".
        prefs = ImProvider.getAppContext().getSharedPreferences(processName + refName, 0);
    }

    public final String getString(String key) {
        return prefs.contains(key) ? prefs.getString(key, null) : null;
    }

    public synchronized void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getStringOrDefault(String key, String defaultValue) {
        String result = getString(key);
        return result == null ? defaultValue : result;
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return !(prefs.contains(key)) ? defaultValue : prefs.getBoolean(key, false);
    }

    public synchronized void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return !(prefs.contains(key)) ? defaultValue : prefs.getInt(key, defaultValue);
    }

    public synchronized void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public long getLongOrDefault(String key, long defaultValue) {
        return !(prefs.contains(key)) ? defaultValue : prefs.getLong(key, defaultValue);
    }

    public float getFloatOrDefault(String key, float defaultValue) {
        return !(prefs.contains(key)) ? defaultValue : prefs.getFloat(key, defaultValue);
    }

    public synchronized void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public double getDoubleOrDefault(String key, double defaultValue) {
        // Reads back the text written by putDouble: putDouble(k, 1.5) stores "1.5", which parses
        // to 1.5. The String.valueOf fallback is not used because contains was already checked. A
        // key holding a non-string value makes getString throw ClassCastException, and text that
        // is not a number makes parseDouble throw NumberFormatException.
        return !(prefs.contains(key)) ? defaultValue : Double.parseDouble(prefs.getString(key, String.valueOf(defaultValue)));
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public synchronized Set<String> getStringSetOrDefault(String key, Set<String> defaultValue) {
        return !(prefs.contains(key)) ? defaultValue : prefs.getStringSet(key, defaultValue);
    }

    public synchronized void putDouble(String key, double value) {
        SharedPreferences.Editor editor = prefs.edit();
        // String.valueOf keeps full double precision, which a float would not; getString on this
        // key returns the same text.
        editor.putString(key, String.valueOf(value));
        editor.apply();
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public synchronized void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public synchronized void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).apply();
    }
}
