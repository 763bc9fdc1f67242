/*
 * Wraps the app's private SharedPreferences file named config as a lazily created singleton built
 * from BaseApplication.context, so the application must be created first. The constructor fills
 * the static preference and editor fields that every method uses, including the static getFDDid
 * and saveFDDid, so calling those before getInstance fails. Typed getters return the caller's
 * default when a key is absent, and the typed put methods write with apply. Objects are stored
 * through Java serialisation as Base64 text.
 */
package com.dralelin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

public class SharedPref implements ICache {
    static final String SP_NAME = "config";
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    private static SharedPref instance;

    private SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * 获取法大大的id
     */
    public static String getFDDid() {
        // Returns an empty string when no id has been saved.
        return sharedPreferences.getString("fadadaID", "");
    }

    public static SharedPref getInstance() {
        // Double-checked locking. The second null test inside the lock stops two threads from each
        // building an instance.
        if (instance == null) {
            synchronized (SharedPref.class) {
                if (instance == null) {
                    instance = new SharedPref(BaseApplication.context);
                }
            }
        }

        return instance;
    }

    /**
     * 存入法大大的id
     * @param fddid
     */
    public static void saveFDDid(String fddid) {
        editor.putString("fadadaID", fddid);
        editor.apply();
    }

    @Override
    public void put(String cacheKey, Object value) {

    }

    @Override
    public Object get(String cacheKey) {
        return null;
    }

    @Override
    public void remove(String cacheKey) {
        // remove and the typed put methods share one editor and use apply, which writes to disk
        // asynchronously.
        editor.remove(cacheKey);
        editor.apply();
    }

    @Override
    public boolean contains(String cacheKey) {
        return sharedPreferences.contains(cacheKey);
    }

    @Override
    public void clear() {

    }

    /**
     * java对象序列化后转换为string保存到sp文件中
     * @param cacheKey
     * @param value
     */
    public  void putBean(String cacheKey, Object value) {
        // Values that are not Serializable are rejected before anything is written. An IOException
        // during serialisation is only printed, and nothing is stored.
        if (!(value instanceof Serializable)) {
            throw new IllegalArgumentException("the obj must implement Serializble");
        }
        /**
         * 思路  1. 创建一个io流对象，将对象写到内存区域  2.将字节数组用Base64转换为string进行存储
         */
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            //写出对象的时候会调用序列化工具的方式进行序列化
            oos.writeObject(value);

            //对象转换字符串
            String result = new String(Base64.encode(baos.toByteArray(),Base64.DEFAULT));

            editor.putString(cacheKey, result).apply();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从sp中读取字符串并还原为对象
     * @param cacheKey
     * @return
     */
    public Object getBean(String cacheKey) {
        try {
            String encrypted = sharedPreferences.getString(cacheKey, "");
            // A missing key reads as "", so absent and empty entries both return null. Any decode
            // or deserialisation failure also ends in null.
            if (encrypted.equals("")) {
                return null;
            }
            // 字符串变成对象
            byte[] decode = Base64.decode(encrypted.getBytes(), Base64.NO_PADDING);
            ByteArrayInputStream bais = new ByteArrayInputStream(decode);
            ObjectInputStream ois = new ObjectInputStream(bais);

            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void putBoolean(String cacheKey, Boolean value) {
        editor.putBoolean(cacheKey, value);
        editor.apply();
    }

    public boolean getBoolean(String cacheKey, boolean defaultValue) {
        return sharedPreferences.getBoolean(cacheKey, defaultValue);
    }

    public void putInt(String cacheKey, int value) {
        editor.putInt(cacheKey, value);
        editor.apply();
    }

    public int getInt(String cacheKey, int defaultValue) {
        return sharedPreferences.getInt(cacheKey, defaultValue);
    }

    public void putLong(String cacheKey, Long value) {
        editor.putLong(cacheKey, value);
        editor.apply();
    }

    public long getLong(String cacheKey, long defaultValue) {
        return sharedPreferences.getLong(cacheKey, defaultValue);
    }

    public void putSet(String cacheKey, Set<String> value) {
        editor.putStringSet(cacheKey, value);
        editor.apply();
    }

    public Set<String> getSet(String cacheKey) {
        // Returns null, not an empty set, when the key is absent.
        return sharedPreferences.getStringSet(cacheKey, null);
    }

    public void putString(String cacheKey, String value) {
        editor.putString(cacheKey, value);
        editor.apply();
    }

    public String getString(String cacheKey, String defaultValue) {
        return sharedPreferences.getString(cacheKey, defaultValue);
    }


}
