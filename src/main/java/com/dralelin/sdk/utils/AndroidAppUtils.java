package com.dralelin.sdk.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AndroidAppUtils {
    private static final String TAG = "MTZXSDK";

    /**
     * The asset as UTF-8 text, or null when it cannot be read.
     */
    public static String readAssetText(Context context, String fileName) {
        byte[] bytes = readAssetBytes(context, fileName);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The key of an encrypted aimi_config.properties, from the application meta-data
     * "aimi_key"; "" when the config is shipped plain.
     */
    public static String readKeyInfo(Context context) {
        return AimiMetaDataUtils.getApplicationMetaData(context, "aimi_key");
    }

    /**
     * The properties of a plain asset; empty when it cannot be read.
     */
    public static Map<String, String> loadAssetProperties(Context context, String fileName) {
        return parseProperties(readAssetText(context, fileName));
    }

    /**
     * The properties of an asset stored as Base64 of its AES (ECB, PKCS5 padding) encryption with
     * the UTF-8 bytes of key; empty when it cannot be read.
     */
    public static Map<String, String> loadAesAssetProperties(Context context, String fileName, String key) {
        String text = readAssetText(context, fileName);
        if (text == null) {
            return new HashMap<>();
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT));
            return parseProperties(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "decrypt " + fileName, e);
            return new HashMap<>();
        }
    }

    private static Map<String, String> parseProperties(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) {
            return map;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(text));
        } catch (IOException e) {
            Log.e(TAG, "properties", e);
        }
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    static byte[] readAssetBytes(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "asset " + fileName + " not read: " + e);
            return null;
        }
    }
}
