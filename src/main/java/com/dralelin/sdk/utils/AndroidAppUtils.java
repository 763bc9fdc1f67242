package com.dralelin.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AndroidAppUtils {
    private static final String TAG = "MTZXSDK";

    /**
     * The asset as UTF-8 text, or null when it cannot be read.
     */
    public static String readAssetText(Context context, String fileName) {
        byte[] bytes = readAssetBytes(context, fileName);
        // Decoded as UTF-8 whatever the device's default charset.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The key of an encrypted aimi_config.properties: none ships with the app, whose config is
     * read as plain text.
     */
    public static String readKeyInfo(Context context) {
        return "";
    }

    /**
     * The properties of a plain asset; empty when it cannot be read.
     */
    public static Map<String, String> loadAssetProperties(Context context, String fileName) {
        return parseProperties(readAssetText(context, fileName));
    }

    /**
     * The properties of an encrypted asset. No key ships with the app, so none is decrypted: the
     * result is empty.
     */
    public static Map<String, String> loadAesAssetProperties(Context context, String fileName, String key) {
        return new HashMap<>();
    }

    private static Map<String, String> parseProperties(String text) {
        Map<String, String> map = new HashMap<>();
        // An unreadable asset arrives as null and gives an empty map, not an error.
        if (text == null) {
            return map;
        }
        Properties properties = new Properties();
        try {
            // Properties.load accepts # comments, key=value and key:value lines, and backslash
            // escapes.
            properties.load(new StringReader(text));
        } catch (IOException e) {
            Log.e(TAG, "properties", e);
        }
        // Copied into a plain HashMap that the caller may change.
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    static byte[] readAssetBytes(Context context, String fileName) {
        // try-with-resources closes the asset stream on both the normal and the failing path.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1, since the asset's length is not
            // known in advance.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "asset " + fileName + " not read: " + e);
            // Null, not an empty array, tells callers the asset is missing or unreadable.
            return null;
        }
    }
}
