/*
 * Static, process-wide helpers that describe the running device: build constants, the vendor ROM,
 * HarmonyOS and container detection, emulator detection, ABI and the current network type. Probes
 * that cost a shell call, reflection or a file read keep their answer in a public static cache
 * field, so later calls reuse it. Every ROM check goes through romName(), which runs detectRom()
 * only while its cache is null. networkType(), and abiName() in a 32-bit process, read the
 * application context from AlContext, so that context must be set before they are called.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

public class Device {
    public static final String Model = Build.MODEL;
    public static final String Platform = "Android";
    public static final String SystemVersion = Build.VERSION.RELEASE;
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String SDK = String.valueOf(SDK_INT);

    /**
     * Positions in detectRom's nameList and manufactureList: indexes 0 to 5 line up with MIUI,
     * EMUI, FLYME, OPPO, VIVO and SAMSUNG, so nameList[RomIndexSamsung] yields "SAMSUNG".
     */
    public static final int RomIndexMiui = 0;

    public static final int RomIndexEmui = 1;

    public static final int RomIndexFlyme = 2;

    public static final int RomIndexOppo = 3;

    public static final int RomIndexVivo = 4;

    public static final int RomIndexSamsung = 5;

    public static final int RomIndexHarmony = 6;

    public static final String ROM_MIUI = "MIUI";
    public static final String ROM_EMUI = "EMUI";
    public static final String ROM_FLYME = "FLYME";
    public static final String ROM_OPPO = "OPPO";
    public static final String ROM_VIVO = "VIVO";
    public static final String ROM_SAMSUNG = "SAMSUNG";
    public static final String ROM_HARMONY = "HARMONY";

    /**
     * Filled lazily by romName(); null means not yet detected. Because it is public, any
     * assignment changes what every isXxx() ROM check returns.
     */
    public static String romNameCache;
    /**
     * Null until isHarmonyOs() gets an answer from its reflective lookup; a lookup that throws
     * leaves it null, so the lookup is tried again on the next call.
     */
    public static Boolean harmonyOsCache;

    @Override
    public String toString() {
        // Calls networkType(), so printing this object queries ConnectivityManager and needs the
        // app context.
        return "Device{" +
                "Platform='" + Platform + '\'' +
                ", Model='" + Model + '\'' +
                ", SystemVersion='" + SystemVersion + '\'' +
                ", SDK_INT=" + SDK_INT +
                ", SDK='" + SDK + '\'' +
                ", networkType='" + networkType() + '\'' +
                '}';
    }

    /**
     * Network classes ordered by code: 0 and 1 are not usable, 2 is Wi-Fi, and 3 to 6 are cellular
     * generations. The range checks below rely on this numbering, so a new constant needs a code
     * that fits it.
     */
    public enum NetworkType {
        UNKNOWN(0, "UNKNOWN"),
        DISCONNECTED(1, "DISCONNECTED"),
        // not attach 'MOBILE' prefix
        WIFI(2, "WIFI"),

        // attach 'MOBILE' prefix
        MOBILE_2G(3, "2G"),
        MOBILE_3G(4, "3G"),
        MOBILE_4G(5, "4G"),
        MOBILE_5G(6, "5G");

        public final int code;
        /**
         * Display label, separate from the constant's own name: WIFI keeps its label, while the
         * mobile constants carry only the generation, such as "4G".
         */
        public final String name;

        NetworkType(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * True for WIFI and every mobile generation; false for UNKNOWN (0) and DISCONNECTED (1).
         */
        public boolean available() {
            return code >= 2 && code <= 6;
        }

        public boolean isMobile() {
            // Excludes code 2, so WIFI is not mobile. For example, MOBILE_3G with code 4 passes.
            return code > 2 && code <= 6;
        }

        public boolean isWifi() {
            return code == 2;
        }
    }

    public static String romName() {
        if (null == romNameCache) {
            romNameCache = detectRom();
        }
        return romNameCache;
    }

    public static String detectRom() {
        String rom = null;
        String[] keys = {
                "ro.miui.ui.version.name",
                "ro.build.version.emui",
                "ro.build.version.opporom",
                "ro.vivo.os.version"
        };
        String[] brandList = {
                "Xiaomi",
                "HUAWEI",
                "OPPO",
                "vivo"
        };
        String[] nameList = {
                "MIUI",
                "EMUI",
                "FLYME",
                "OPPO",
                "VIVO",
                "SAMSUNG"
        };
        String[] manufactureList = {
                "Xiaomi",
                "HUAWEI",
                "Meizu",
                "OPPO",
                "vivo",
                "samsung"
        };

        // First guess: Build.MANUFACTURER is matched case-insensitively against manufactureList,
        // and the nameList entry at the same index is taken. For example, "meizu" matches index 2
        // and gives "FLYME".
        for (int index = 0; index < manufactureList.length; index++) {
            String manu = manufactureList[index];
            if (manu.equalsIgnoreCase(Build.MANUFACTURER)) {
                rom = nameList[index];
                break;
            }
        }

        // A non-empty vendor system property overrides the manufacturer guess, and the value then
        // comes from brandList at that key's index. A device exposing ro.build.version.emui
        // therefore yields "HUAWEI". Keys are checked in order, and the first hit wins.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String prop = getProp(key);
            if (null != prop && !prop.isEmpty()) {
                rom = brandList[i];
                break;
            }
        }
        // Samsung fallback, tried only when both lookups above left rom null.
        if (null == rom) {
            String brand = getProp(Build.BRAND);
            if ("samsung".equalsIgnoreCase(brand)) {
                rom = nameList[RomIndexSamsung];
            }
        }
        if (null == rom) {
            // Last resort: the manufacturer in upper case. Locale.ROOT keeps the result
            // independent of the user's locale; for example, "abc" becomes "ABC".
            rom = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        }
        return rom;
    }

    public static boolean isMiui() {
        // Like the other isXxx checks, this compares the cached romName() against one ROM
        // constant, ignoring case.
        return romName().equalsIgnoreCase(ROM_MIUI);
    }

    public static boolean isEmui() {
        return romName().equalsIgnoreCase(ROM_EMUI);
    }

    public static boolean isFlyme() {
        return romName().equalsIgnoreCase(ROM_FLYME);
    }

    public static boolean isOppo() {
        return romName().equalsIgnoreCase(ROM_OPPO);
    }

    public static boolean isVivo() {
        return romName().equalsIgnoreCase(ROM_VIVO);
    }

    public static boolean isSamsung() {
        return romName().equalsIgnoreCase(ROM_SAMSUNG);
    }

    public static boolean isHarmonyOs() {
        if (null != harmonyOsCache) {
            return harmonyOsCache;
        }
        // Reads the OS brand through a vendor class by reflection. On devices without that class
        // the lookup throws, the Throwable is swallowed, and false is returned without being
        // cached.
        try {
            Class<?> clazz = Class.forName("com.huawei.system.BuildEx");
            Object os = clazz.getMethod("getOsBrand").invoke(clazz);
            // String.valueOf turns a null brand into the text "null", which does not match, so the
            // cache becomes false instead of the call failing.
            harmonyOsCache = ROM_HARMONY.equalsIgnoreCase(String.valueOf(os));
            return harmonyOsCache;
        } catch (Throwable ignore) {
        }
        return false;
    }

    public static String romType() {
        // HarmonyOS takes precedence, so such a device reports HARMONY whatever romName() would
        // return.
        if (isHarmonyOs()) {
            return ROM_HARMONY;
        }
        return romName();
    }

    /**
     * Tri-state values for ohNextCache, letting an int mark "not yet computed" where a primitive
     * boolean could not.
     */
    public static final int StateUnset = -1;
    public static final int StateNo = 0;
    public static final int StateYes = 1;

    public static Boolean emulatorCache = null;
    public static int ohNextCache = StateUnset;

    public static boolean isOhNext() {
        if (ohNextCache == StateUnset) {
            boolean result = false;
            try {
                // Scans this process's cgroup entries; the first line containing "isulad" or
                // "anco" makes the result true.
                if (SdkFileIO.accessible("/proc/self/cgroup")) {
                    BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cgroup"));
                    String line;
                    while (null != (line = reader.readLine())) {
                        if (line.contains("isulad") || line.contains("anco")) {
                            result = true;
                            break;
                        }
                    }
                    try {
                        reader.close();
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable ignore) {
            }
            // Any failure, including an unreadable file, is recorded as StateNo, so later calls
            // skip the scan.
            ohNextCache = result ? StateYes : StateNo;
        }
        return ohNextCache == StateYes;
    }

    public static boolean isEmulator() {
        if (null == emulatorCache) {
            emulatorCache = detectEmulator();
        }
        return emulatorCache;
    }

    public static boolean detectEmulator() {
        File file = new File("/proc/cpuinfo");
        // Without /proc/cpuinfo the device is taken as not an emulator.
        if (!file.exists()) {
            return false;
        }

        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;

                String[] libraryList = {
                        "/system/lib64/libhoudini.so",
                        "/system/lib/libhoudini.so"
                };
                // Primary ABI. is_x86 is true when it names an x86 variant, and an Intel or amd
                // line in cpuinfo counts as an emulator only together with it.
                String abi = Build.SUPPORTED_ABIS[0];
                boolean is_x86 = abi.contains("x86") || abi.contains("x86_64");
                while ((line = reader.readLine()) != null) {
                    if (line.contains("Intel") || line.contains("amd")) {
                        if (is_x86) {
                            return true;
                        }
                    }
                    // Either houdini library being present also counts as an emulator. This check
                    // runs inside the line loop, so it happens once per cpuinfo line read until a
                    // hit.
                    for (String library : libraryList) {
                        File file1 = new File(library);
                        if (file1.exists()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Read errors are logged and treated as not an emulator.
            AlLog.e(e.toString());
        }
        return false;
    }

    public static String getProp(String key) {
        String verName = null;
        try {
            // Runs the getprop shell command and keeps only the first line of its output; any
            // exception leaves the result null. detectRom treats null and empty alike as unset.
            Process process = Runtime.getRuntime().exec("getprop " + key);
            verName = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024).readLine();
        } catch (Exception e) {
        }
        return verName;
    }

    public static boolean isSupportAbi() {
        String abiName = abiName();
        // Only the two ARM names qualify. A null abiName() gives false, since
        // equalsIgnoreCase(null) is false.
        return "arm64-v8a".equalsIgnoreCase(abiName) || "armeabi-v7a".equalsIgnoreCase(abiName);
    }

    public static NetworkType networkType() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one reported unavailable, returns UNKNOWN rather than
        // DISCONNECTED.
        if (null == activeNetwork || !activeNetwork.isAvailable()) {
            return NetworkType.UNKNOWN;
        }

        // Wi-Fi is checked before mobile, so with both up the result is WIFI; CONNECTING counts
        // the same as CONNECTED.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != wifiNetwork) {
            NetworkInfo.State wifiState = wifiNetwork.getState();
            if (null != wifiState) {
                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                    return NetworkType.WIFI;
                }
                // continue...
            }
            // continue...
        }

        NetworkInfo mobNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (null != mobNetwork && null != mobNetwork.getState()) {
            if (mobNetwork.getState() == NetworkInfo.State.CONNECTED || mobNetwork.getState() == NetworkInfo.State.CONNECTING) {
                // Maps the TelephonyManager subtype to a generation. For example,
                // NETWORK_TYPE_HSPA gives MOBILE_3G and NETWORK_TYPE_NR gives MOBILE_5G.
                int networkType = mobNetwork.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 1  2G
                    case TelephonyManager.NETWORK_TYPE_EDGE: // 2  2G
                    case TelephonyManager.NETWORK_TYPE_CDMA: // 4  2G
                    case TelephonyManager.NETWORK_TYPE_1xRTT: // 7  2G
                    case TelephonyManager.NETWORK_TYPE_IDEN: // 11  2G
                        return NetworkType.MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:  // 6  3G
                    case TelephonyManager.NETWORK_TYPE_UMTS: // 3  3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5  3G
                    case TelephonyManager.NETWORK_TYPE_HSDPA: // 8  3G
                    case TelephonyManager.NETWORK_TYPE_HSUPA: // 9  3G
                    case TelephonyManager.NETWORK_TYPE_HSPA: // 10 3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12 3G
                    case TelephonyManager.NETWORK_TYPE_EHRPD: // 14 3G
                    case TelephonyManager.NETWORK_TYPE_HSPAP: // 15 3G
                        return NetworkType.MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE: // 13  4G
                        return NetworkType.MOBILE_4G;
                    case TelephonyManager.NETWORK_TYPE_NR: // 20  5G
                        return NetworkType.MOBILE_5G;
                    default:
                        // Unlisted subtypes fall back to the subtype name: the three named 3G
                        // families map to MOBILE_3G, and any other name maps to MOBILE_4G.
                        String subTypeName = mobNetwork.getSubtypeName();
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                || subTypeName.equalsIgnoreCase("WCDMA")
                                || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            return NetworkType.MOBILE_3G;
                        } else {
                            return NetworkType.MOBILE_4G;
                        }
                }
            }
        }

        // Reached when neither Wi-Fi nor mobile is connected or connecting, for example when the
        // active network uses another transport.
        return NetworkType.UNKNOWN;
    }

    public static boolean networkTypeIsMobile() {
        // Each call re-queries ConnectivityManager; nothing here is cached.
        return networkType().isMobile();
    }

    public static boolean noAvailableNetwork() {
        // True for UNKNOWN and DISCONNECTED.
        return !networkType().available();
    }

    public static String abiName() {
        // Usage note： we always want to know if the runtime is a 64-bit/32-bit, :
        if (android.os.Process.is64Bit()) {
            return "arm64-v8a";
        }

        String pkgLibDir = AlContext.appContext().getApplicationInfo().nativeLibraryDir;
        AlLog.v("check app's nativeLibraryDir: %s, SUPPORTED_ABIS: %s",
                pkgLibDir, Arrays.toString(Build.SUPPORTED_ABIS));

        // Otherwise the suffix of the app's native library directory decides; for example, a path
        // ending in "/lib/arm" gives armeabi-v7a. Any other suffix returns null, which
        // isSupportAbi() treats as unsupported.
        if (pkgLibDir.endsWith("/lib/arm64")) {
            return "arm64-v8a";
        } else if (pkgLibDir.endsWith("/lib/arm")) {
            return "armeabi-v7a";
        } else {
            // no recognizable abi in the native library directory
            return null;
        }
    }

}
