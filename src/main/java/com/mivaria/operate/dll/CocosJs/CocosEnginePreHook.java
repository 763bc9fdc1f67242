package com.mivaria.operate.dll.CocosJs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.shadowhook.ShadowHook;
import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.dll.prehook.PreHookRequestHelper;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.PublicSetting;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class CocosEnginePreHook {
    public static String checkIsCocosSo(Context context) {
        String application_dir = context.getApplicationInfo().nativeLibraryDir;
        File file = new File(application_dir);
        File[] files = file.listFiles();
        if (files != null) {
            for (File file1 : files) {
                if (file1.getName().endsWith(".so")) {
                    String path = file1.getAbsolutePath();
                    boolean isCocos = DLLJni.getCocosLib(path);
                    if (isCocos) {
                        return file1.getName();
                    }
                }
            }
        }
        return "";
    }

    public static String getMetaDataValue(Context context, String name) {
        String value = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = applicationInfo.metaData;
                if (metaData != null) {
                    value = metaData.getString(name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean isHasClass(String ClassName) {
        try {
            Class.forName(ClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void preHook(Context context, int sdkVerCode) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        PreHookRequestHelper.requestPreHook(context, sdkVerCode, result -> {
            boolean bingo = false;
            if (result.success()) {
                JSONObject data = result.data();
                if (data != null) {
                    CocosSpeedConf speedConf = new CocosSpeedConf(data);
                    CocosSpeedConf.InitType initType = speedConf.initType;
                    if (speedConf.initType.type == 0) {
                        String oldstr = initType.changeWord;
                        String newstr = initType.replaceWord;
                        if (!TextUtils.isEmpty(oldstr) && !TextUtils.isEmpty(newstr)) {
                            bingo = true;
                            ShadowHook.init(new ShadowHook.ConfigBuilder().setMode(ShadowHook.Mode.UNIQUE).build());
                            System.loadLibrary("shook");
                            DLLJni.setCocosSpeedUpStr(oldstr, newstr);

                            String libname = CocosEnginePreHook.getMetaDataValue(context, "android.app.lib_name");
                            if (libname == null) {
                                String so_name = CocosEnginePreHook.checkIsCocosSo(context);
                                AlLog.d("[GT] Custom Cocos Speed Up:" + so_name);
                                DLLJni.startHook(so_name, 3, 0);
                            } else {
                                AlLog.d("[GT] Cocos Speed Up：" + libname);
                                DLLJni.startHook("lib" + libname + ".so", 3, 0);
                            }
                        }
                    }
                    countDownLatch.countDown();
                    CocosSpeedUp.setCocosSpeedUp(bingo);
                }
            }
        });
    }

    public static void initExtSettings(Context context) {
        File ext_files_dir = context.getExternalFilesDir(null);
        File setting_file = new File(ext_files_dir, "sdk_ext.properties");
        boolean file_exists = setting_file.exists();
        if (!file_exists) {
            // setting file not exists
            AlLog.d("[GT] initExtSetting file not exist!");
            return;
        }
        try (FileInputStream ext_setting_stream = new FileInputStream(setting_file)) {
            Properties properties = new Properties();
            properties.load(ext_setting_stream);
            Object sdk_run_env = properties.get("sdk_api_env");
            String sdk_api_dormain = (String) properties.get("sdk_api_domain");
            Object fcm = properties.get("fcm_environment_key");
            Object im_api_env = properties.get("im_api_env");
            String sdk_api_version = (String) properties.get("sdk_api_version");
            String username_login = (String) properties.get("sdk_username_login");
            String dll_strategy_key = (String) properties.get("key_dll_strategy");
            if (sdk_run_env != null) {
                PublicSetting.set(context, "sdk_api_env", Integer.parseInt((String) sdk_run_env));
            }

            if (sdk_api_dormain != null && !TextUtils.isEmpty(sdk_api_dormain)) {
                PublicSetting.set(context, "sdk_api_domain", sdk_api_dormain);
            }

            if (fcm != null) {
                PublicSetting.set(context, "fcm_environment_key", Integer.parseInt((String) fcm));
            }

            if (im_api_env != null) {
                PublicSetting.set(context, "im_api_env", Integer.parseInt((String) im_api_env));
            }

            if (sdk_api_version != null) {
                PublicSetting.set(context, "sdk_api_version", sdk_api_version);
            }
            if (username_login != null && !username_login.isEmpty()) {
                PublicSetting.set(context, "sdk_username_login", Integer.parseInt(username_login) == 1);
            }
            if (!TextUtils.isEmpty(dll_strategy_key)) {
                PublicSetting.set(context, "key_dll_strategy", dll_strategy_key);
            }

        } catch (Throwable e) {
            AlLog.e(e, "[GT] exception: %s", e.getMessage());
        }
    }
}
