/*
 * Wraps a SharedPreferences instance with typed getters that return the default when the Context
 * is not set yet or the stored value has another type. The static get and set methods work on the
 * operate_pref file through sdk(). instance gives a wrapper for any named file in private mode.
 */
package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * SDK 自己的 SharedPreferences（文件 operate_pref），也可按名字取得其他文件的实例
 */
public class SdkPreference {
    public static final String PREF_NAME = "operate_pref";

    public final SharedPreferences preferences;

    public SdkPreference(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SdkPreference instance(String name) {
        return instance(AlContext.appContext(), name);
    }

    public static SdkPreference instance(Context context, String name) {
        // Requires a non-null Context; each call builds a new wrapper around the preferences that
        // the Context returns.
        return new SdkPreference(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /** 缺省文件；Context 尚未设置时为 null */
    private static SdkPreference sdk() {
        Context context = AlContext.appContext();
        return context == null ? null : instance(context, PREF_NAME);
    }

    public static String get(String key, String def) {
        return get(sdk(), key, def);
    }

    public static String get(SdkPreference pref, String key, String def) {
        if (pref == null) {
            return def;
        }
        try {
            return pref.preferences.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static boolean get(String key, boolean def) {
        SdkPreference pref = sdk();
        if (pref == null) {
            return def;
        }
        try {
            return pref.preferences.getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static void set(String key, String value) {
        SdkPreference pref = sdk();
        if (pref != null) {
            // When no Context is set, the value is silently discarded.
            pref.preferences.edit().putString(key, value).apply();
        }
    }

    public static void set(String key, boolean value) {
        SdkPreference pref = sdk();
        if (pref != null) {
            pref.preferences.edit().putBoolean(key, value).apply();
        }
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        // The value is not stored until the caller calls apply or commit on the returned editor.
        return preferences.edit().putFloat(key, value);
    }

    public float getFloat(String key, float def) {
        try {
            return preferences.getFloat(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }
}
