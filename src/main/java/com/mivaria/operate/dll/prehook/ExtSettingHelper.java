/*
 * Copies developer overrides from a properties file named sdk_ext.properties, kept in the app's
 * external files directory, into PublicSetting. Only keys present in the file are written, so
 * absent keys leave PublicSetting's stored values untouched. A missing file is logged and ignored.
 */
package com.mivaria.operate.dll.prehook;

import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.PublicSetting;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * @Description: 获取自定义配置工具类
 */
public class ExtSettingHelper {

    public static void initSetting(Context context){
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir, "sdk_ext.properties");
        if (!file.exists()) {
            AlLog.d("[GT] initExtSetting file not exist!");
            return;
        }
        Properties pps = new Properties();
        // Every write shares this one try, so any parse or I/O failure jumps to the catch below.
        // For example, sdk_api_env=abc throws on the first Integer.parseInt, and none of the later
        // keys are stored.
        try(FileInputStream inStream = new FileInputStream(file);) {
            pps.load(inStream);
            Object constEnv = pps.get("sdk_api_env");
            String apiDomain = (String) pps.get("sdk_api_domain");
            Object fcm = pps.get("fcm_environment_key");
            Object imEnv = pps.get("im_api_env");
            String apiVersion = (String) pps.get("sdk_api_version");
            String usernameLogin = (String) pps.get("sdk_username_login");
            String dllStrategy = (String) pps.get("key_dll_strategy");// DLL 加载策略
            if (constEnv != null) {
                // sdk_api_env, fcm_environment_key and im_api_env are stored as ints and must hold
                // plain decimal text.
                PublicSetting.set(context, "sdk_api_env", Integer.parseInt((String) constEnv));
            }
            if (apiDomain != null && !TextUtils.isEmpty(apiDomain)) {
                PublicSetting.set(context, "sdk_api_domain", apiDomain);
            }
            if (fcm != null) {
                PublicSetting.set(context, "fcm_environment_key", Integer.parseInt((String) fcm));
            }
            if (imEnv != null) {
                PublicSetting.set(context, "im_api_env", Integer.parseInt((String) imEnv));
            }
            if (apiVersion != null) {
                PublicSetting.set(context, "sdk_api_version",apiVersion);
            }
            if (usernameLogin != null && !usernameLogin.isEmpty()) {
                // Stored as a boolean that is true only when the value parses to exactly 1. "0" or
                // "2" give false, and "yes" throws.
                PublicSetting.set(context, "sdk_username_login",(Integer.parseInt(usernameLogin) == 1));
            }

            // DLL 加载策略
            if (!TextUtils.isEmpty(dllStrategy)) {
                PublicSetting.set(context, "key_dll_strategy", dllStrategy);
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] exception: %s", e.getMessage());
        }
    }

}
