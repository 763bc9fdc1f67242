/*
 * Reads and writes typed values in the application's default SharedPreferences. The getters find
 * the Context through AlContext and return the default when it is not set yet. The setters take a
 * Context explicitly and use it directly.
 */
package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivaria.operate.support.AlContext;

/**
 * 应用缺省的 SharedPreferences（PreferenceManager.getDefaultSharedPreferences），
 * 存放 sdk_api_domain 等公共设置，dll.prehook 也直接读取同一文件
 */
public class PublicSetting {

    private static SharedPreferences preferences() {
        Context context = AlContext.appContext();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** 任意类型的值都以字符串返回（如整数 1 返回 "1"），没有时返回 def */
    public static String get(String key, String def) {
        SharedPreferences sp = preferences();
        // getAll returns every stored entry, so a value stored under any type can be turned into a
        // string here.
        Object v = sp == null ? null : sp.getAll().get(key);
        return v == null ? def : String.valueOf(v);
    }

    /** 布尔值，没有或不是布尔值时返回 def */
    public static boolean get(String key, boolean def) {
        SharedPreferences sp = preferences();
        Object v = sp == null ? null : sp.getAll().get(key);
        // No conversion is attempted: a stored string "true" still yields def.
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return def;
    }

    /** 整数值，没有或不是整数时返回 def */
    public static int get(String key, int def) {
        SharedPreferences sp = preferences();
        Object v = sp == null ? null : sp.getAll().get(key);
        // Only an Integer counts; a value stored as a long or a string returns def.
        return v instanceof Integer ? (Integer) v : def;
    }

    public static void set(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void set(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void set(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
