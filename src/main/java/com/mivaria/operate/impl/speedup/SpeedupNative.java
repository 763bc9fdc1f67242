/*
 * Picks a native speed hook for the host app's game engine and forwards rate changes to it.
 * initSpeedEngine first rejects x86 ABIs. It then chooses a target from config engine 4, the Cocos
 * classes, or whichever engine library sits in the app's native library directory. Two static
 * flags record whether a hook started and whether the web path was chosen. speedChange reads the
 * web flag: it sends rates either to the web engine or to DLLJni, plus the Laya or Cocos Java
 * bridge when their classes load, so routing depends on an earlier initSpeedEngine call.
 */
package com.mivaria.operate.impl.speedup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.mivaria.operate.dll.CocosJs.CocosSpeedUp;
import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.dll.LayaAir.LayaSpeedUp;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.dll.WebEnginePreHook;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Objects;

public class SpeedupNative {

    /**
     * Set by either initSpeedEngine and never cleared here; while true, speedChange sends rates
     * only to the web engine.
     */
    private static boolean isWebSpeed = false;
    private static boolean isHook = false;

    /**
     * Returns the first .so file that DLLJni.getCocosLib accepts, or "" when there is none or the
     * directory cannot be listed. listFiles gives no guaranteed order, so with several matches the
     * pick depends on the file system.
     */
    private static String checkIsCocosSo(Context context) {
        String libPath = context.getApplicationInfo().nativeLibraryDir;
        File dir = new File(libPath);
        File[] files = dir.listFiles();
        if (files == null) return "";
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".so")) {
                if (DLLJni.getCocosLib(file.getAbsolutePath())) {
                    return file.getName();
                }
            }
        }
        return "";
    }

    /**
     * Matches the exact file name in nativeLibraryDir; exceptions are printed and treated as
     * absent.
     */
    public static boolean checkLibraryExists(Context context, String libName) {
        try {
            String libPath = context.getApplicationInfo().nativeLibraryDir;
            File dir = new File(libPath);
            File[] files = dir.listFiles();
            if (files == null) return false;
            for (File file : files) {
                if (file.getName().equals(libName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Initializes the native library and hooks liblayaair.so with engine 0 and value 0;
     * initSpeedEngine does not call it.
     */
    public static void debugEngineStart() {
        DLLJni.initLib();
        DLLJni.startHook("liblayaair.so", 0, 0);
    }

    /**
     * Returns null when the package, the key or a string value is missing, because
     * Bundle.getString returns null for non-string entries.
     */
    public static String getMetaDataValue(Context context, String key) {
        String value = null;
        try {
            PackageManager manager = context.getPackageManager();
            if (manager != null) {
                ApplicationInfo info =
                        manager.getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    Object object =
                            info.metaData.getString(key); // 获取配置的meta值，转换为一个字符串
                    if (object != null) {
                        value = (String) object;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads the primaryCpuAbi field of ApplicationInfo by reflection and falls back to the first
     * Build.SUPPORTED_ABIS entry when that fails. The result can be null, either from the field or
     * from an empty ABI list.
     */
    public static String getPreferredABI(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo =
                    pm.getApplicationInfo(context.getPackageName(), 0);

            Field primaryCpuAbiField =
                    ApplicationInfo.class.getField("primaryCpuAbi");
            return (String) primaryCpuAbiField.get(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        String[] abiArr = Build.SUPPORTED_ABIS;
        return abiArr.length > 0 ? abiArr[0] : null;
    }

    /**
     * Marks web speed-up in WebEngineConf before any check, so the flag is set even when this
     * returns false.
     */
    public static boolean initSpeedEngine(Context context, int engine,
                                          long value, long value2) {

        WebEngineConf.getInstance().setIsWebSpeedUp(true);
        if (Objects.requireNonNull(getPreferredABI(context)).contains("x86")) {
            AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context) + "不支持加速");
            return false;
        } else {
            AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context));
        }
        String lib_name = GameTool.getInstance().getProvider().getConfigModel().speedupConfig.soName;

        // Engine 4 hooks the configured soName directly and ignores both values.
        if (lib_name != null && engine == 4) {
            DLLJni.initLib();
            AlLog.v("[GT]进入系统加速,当前加速so库为：%s", lib_name);
            isHook = DLLJni.startHook(lib_name, 4, 0);
            return isHook;
        }
        else {
            AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context));

            // If the Cocos bridge reports speed-up already active, this succeeds without
            // installing a hook.
            if (isHasClass("com.mivaria.operate.dll.CocosJs.CocosSpeedUp")) {
                if (CocosSpeedUp.isCocosSpeedUp()) {
                    return true;
                }
            }

            // This meta-data names the Cocos library without prefix or suffix; for example,
            // "cocos2djs" becomes "libcocos2djs.so".
            String lib_name2 = getMetaDataValue(context, "android.app.lib_name");
            if (isHasClass("org.cocos2dx.lib.Cocos2dxActivity")) {
                DLLJni.initLib();
                if (lib_name2 == null) {
                    String cocosName = checkIsCocosSo(context);
                    AlLog.v("[GT] Custom Cocos Speed Up:" + cocosName);
                    isHook = DLLJni.startHook(cocosName, engine, 0);
                } else {
                    AlLog.v("[GT] Cocos Speed Up：" + lib_name2);
                    isHook = DLLJni.startHook("lib" + lib_name2 + ".so", engine, 0);
                }
            } else {
                if (checkLibraryExists(context, "libil2cpp.so")) {
                    DLLJni.initLib();
                    AlLog.v("[GT] Unity il2cpp Speed Up");
                    // il2cpp receives the per-ABI value, arm64Value or armv7Value from the config;
                    // any other ABI fails.
                    if ("arm64-v8a".equals(getPreferredABI(context))) {
                        isHook = DLLJni.startHook("libil2cpp.so", engine, value);
                    } else if ("armeabi-v7a".equals(getPreferredABI(context))) {
                        isHook = DLLJni.startHook("libil2cpp.so",engine, value2);
                    } else {
                        isHook = false;
                    }
                } else {
                    if (checkLibraryExists(context, "libmono.so")) {
                        DLLJni.initLib();
                        AlLog.v("[GT] Unity mono Speed Up");
                        isHook = DLLJni.startHook("libmono.so", engine, 0);
                    } else {
                        if (checkLibraryExists(context, "libmonobdwgc-2.0.so")) {
                            DLLJni.initLib();
                            AlLog.v("[GT] New Unity mono Speed Up");
                            isHook = DLLJni.startHook("libmonobdwgc-2.0.so", engine, 0);
                        } else if (checkLibraryExists(context, "liblayaair.so")) {
                            DLLJni.initLib();
                            AlLog.v("[GT] Laya Speed Up");
                            isHook = true;
                        } else {
                            DLLJni.initLib();
                            AlLog.v("[GT] WebClient Speed Up");
                            isWebSpeed = true;
                            isHook = true;
                        }
                    }
                }
            }
            return isHook;
        }
    }

    /**
     * Class.forName also initializes the class it finds. Only ClassNotFoundException yields false;
     * other linkage errors propagate to the caller.
     */
    public static boolean isHasClass(String str) {
        boolean isLink = false;
        try {
            Class.forName(str);
            isLink = true;
        } catch (ClassNotFoundException ignored) {
        }
        return isLink;
    }

    /**
     * The web path is exclusive. Otherwise DLLJni always receives the value, plus at most one
     * bridge, with Laya checked before Cocos.
     */
    public static void speedChange(double value) {
        AlLog.v("[GT] changespped: value = " + value);
        if (isWebSpeed) {
            com.mivaria.operate.dll.WebEnginePreHook.changewebspeed(value);
        } else {
            DLLJni.changeSpeed(value);
            if (isHasClass("com.mivaria.operate.dll.LayaAir.LayaSpeedUp") && isHasClass("layaair.game.browser.ConchJNI")) {
                LayaSpeedUp.layaChangeSpeed(value);
            } else if (isHasClass("com.mivaria.operate.dll.CocosJs.CocosSpeedUp") && (isHasClass("org.cocos2dx.lib" + ".Cocos2dxJavascriptJavaBridge") || isHasClass("com.cocos.lib.CocosJavascriptJavaBridge"))) {
                CocosSpeedUp.changeSpeed(value);
            }
        }
    }

    /**
     * After the x86 check, this always selects the web path and reports success; the three string
     * arguments only serve to pick this overload.
     */
    public static boolean initSpeedEngine(Context context, String type, String libName, String methodKey) {

        if (Objects.requireNonNull(getPreferredABI(context)).contains("x86")) {
            AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context) + "不支持加速");
            return false;
        } else {
            AlLog.v("[GT] WebClient2 Speed Up");
            isWebSpeed = true;
            isHook = true;
        }
        return true;
    }
}
