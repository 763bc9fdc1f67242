/*
 * Static access to facts about this app and other installed packages, plus actions to launch,
 * install and quit apps. Identity values such as package name, versions, certificate digest and
 * runtime come from AppInfo, loaded on first use into the shared volatile appInfo; each getter
 * retries the load while it stays null and returns a fallback meanwhile. Foreground status and
 * another package's version details are TimedDataSync subclasses whose load methods query the
 * system. ForegroundState is built from the running-process importance of the main process.
 * install hands an APK to the system installer, through a FileProvider content URI on newer
 * platforms.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.mivaria.operate.support.data.TimedDataSync;

import java.io.File;
import java.util.List;

public class App {
    public static volatile ForegroundState foregroundState;
    public static final VendingAppInfoGetter vendingAppInfoGetter = new VendingAppInfoGetter();
    /**
     * Shared by every getter below; whichever getter runs first performs the load.
     */
    public static volatile AppInfo appInfo;

    public static ApplicationInfo applicationInfo() {
        // Null until AlContext has an application context, so callers must handle a null result.
        if (AlContext.appContext() != null) {
            return AlContext.appContext().getApplicationInfo();
        } else {
            return null;
        }
    }
    public static PackageInfo packageInfo(String pkg) {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(pkg, 16384);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged as wtf and gives null rather than throwing.
            AlLog.wtf("Package '%s' not found", pkg);
        }
        return null;
    }

    public static String certMd5() {
        // Empty string when AppInfo.load() returns null; the next call tries loading again.
        if (appInfo == null) appInfo = AppInfo.load();
        return appInfo == null ? "" : appInfo.certMd5;
    }

    public static String packageName() {
        if (appInfo == null) appInfo = AppInfo.load();
        return appInfo == null ? "" : appInfo.packageName;
    }
    public static String versionName() {
        if (appInfo == null) appInfo = AppInfo.load();
        return appInfo == null ? "" : appInfo.versionName;
    }


    public static int processImportance() {
        return fetchImportance();

    }

    public static String runtime() {
        if (appInfo == null) appInfo = AppInfo.load();
        // Falls back to "app", not an empty string, when no AppInfo can be loaded.
        return appInfo == null ? "app" : appInfo.runtime;
    }

    public static int versionCode() {
        if (appInfo == null) {
            appInfo = AppInfo.load();
        }
        // -1 marks that no version code could be loaded.
        return appInfo == null ? -1 : appInfo.versionCode;
    }

    public static int vendingAppVersionCode() {
        return vendingAppInfoGetter.syncAndGet().versionCode;
    }

    public static String vendingAppVersionName() {
        return vendingAppInfoGetter.syncAndGet().versionName;
    }

    public static String vendingAppVersionNameCache() {
        return vendingAppInfoGetter.get().versionName;
    }
    public static PackageInfo archivedPackageInfo(String filePath) {
        // Reads the APK file itself rather than an installed package; PackageManager returns null
        // when the file cannot be parsed.
        return AlContext.appContext().getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
    }
    public static void forceQuit(Activity activity) {
        // The activity is finished first if still valid, then the whole process is killed, so
        // nothing after killProcess runs in the normal case.
        if (AlChecker.isActivityValid(activity)) activity.finish();
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void foregroundTick(long timeOut) {
        // timeOut is in seconds and becomes milliseconds, e.g. 30 gives 30000; the previous
        // ForegroundState instance is replaced.
        foregroundState = new ForegroundState(timeOut * 1000);
    }
    public static boolean install(File apk) {
        return install(apk.getAbsolutePath());
    }

    public static boolean isActiveImportance(int importance) {
        // Only these three importance levels count as active; the 0 that fetchImportance reports
        // on failure matches none of them, so it reads as not in the foreground.
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
    }

    public static boolean isForeground() {
        // Without an earlier foregroundTick, a 15000 ms state is created on first use.
        if (foregroundState == null) foregroundState = new ForegroundState(15000);
        return foregroundState.get();
    }

    public static boolean launch(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                // Removes the package restriction from the launch intent; the component it names
                // still selects the activity.
                launchIntent.setPackage(null);
                if (!(context instanceof Activity)) {
                    // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity;
                    // RESET_TASK_IF_NEEDED lets an existing task of that app be brought forward
                    // and reset if needed.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(launchIntent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // False when the package has no launch intent or startActivity throws.
        return false;
    }
    public static ApplicationInfo applicationInfo(String pkg) {
        try {
            return AlContext.appContext().getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.wtf("Package '%s' not found", pkg);
        }
        return null;
    }

    public static boolean isActiveState(int importance) {
        return isActiveImportance(importance);
    }
    // Importance of this app's main process, 0 if it cannot be determined
    public static int fetchImportance() {
        ActivityManager activityManager;
        // Stays 0 when the service, the process list or a matching entry is missing, or when
        // anything throws.
        int status = 0;
        try {
            activityManager = (ActivityManager) AlContext.appContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses != null && !appProcesses.isEmpty()) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        // Only the process whose name equals the package name is matched;
                        // processes with names such as package plus ":suffix" are ignored.
                        if (appProcess.processName.equals(AlContext.appContext().getPackageName())) {
                            status = appProcess.importance;
                            break;
                        }
                    }

                }
            }

        } catch (Throwable ignored) {
        }
        // Logged only when AlLog is debuggable, since v checks that flag.
        AlLog.v("[HGH] app state: %s(100, 200, 300)", status);
        return status;
    }

    public static boolean install(String path) {
        File prepare = new File(path);
        // A missing file returns false before any intent is built.
        if (!prepare.exists()) return false;
        Context context = AlContext.appContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The application context is not an Activity, so the installer must start in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            if (Build.VERSION.SDK_INT >= 24) {
                String packageName = context.getApplicationInfo().packageName;
                // Must match the provider authority declared in the manifest, e.g. package
                // com.x.app with authority option "files" gives com.x.app.files.FileProvider; a
                // mismatch makes getUriForFile throw into the catch below.
                String authority = packageName + "." + AlContext.options().authority + ".FileProvider";
                AlLog.i("Target apk path: %s, hostName: %s, authority: %s", path, packageName, authority);
                Uri contentUri = FileProvider.getUriForFile(context, authority, prepare);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                AlLog.i("Target apk path: %s, apk exists? %s", path,prepare.exists());
                intent.setDataAndType(Uri.fromFile(prepare), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
            // True only means the installer screen was started, not that installation succeeded.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.e("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                    e.getMessage(), path, context.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT);
        }
        return false;
    }

    public static class ForegroundState extends TimedDataSync<Boolean> {

        public ForegroundState(long timeout) {
            super(timeout);
        }

        @Override
        public Boolean load() {
            // Each load re-reads the process importance, so the value reflects the moment of
            // loading.
            return isActiveState(processImportance());
        }
    }

    public static class VendingAppInfoGetter extends TimedDataSync<VendingAppInfo> {
        public VendingAppInfoGetter() {
            // Timeout of 60000 ms, one minute, handed to TimedDataSync.
            super(60000L);
        }

        @Override
        public VendingAppInfo load() {
            PackageInfo packageInfo = App.packageInfo("com.ssbq.vending");
            VendingAppInfo vendingAppInfo = new VendingAppInfo();
            // When the package is absent the info keeps its defaults, an empty name and code 0.
            if (packageInfo != null) {
                vendingAppInfo.versionName = packageInfo.versionName;
                vendingAppInfo.versionCode = packageInfo.versionCode;
            }
            return vendingAppInfo;
        }
    }

    public static class VendingAppInfo {
        public String versionName = "";
        public int versionCode = 0;

        /**
         * Private so that only App's getter creates instances; callers just read the fields.
         */
        private VendingAppInfo() {}
    }
}
