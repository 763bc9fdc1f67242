/*
 * Builds a snapshot of the running app's package name, version and the MD5 of its first signing
 * certificate as hex text, querying the package manager on each load() call; the fields are public
 * and mutable.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * This app's package facts, read once from the package manager.
 */
public class AppInfo {
    public String packageName;
    public String versionName;
    public int versionCode;
    public String certMd5;
    /**
     * Fixed to "app"; load() never changes it.
     */
    public String runtime = "app";

    /** null when there is no context yet or the package can not be read. */
    @SuppressWarnings("deprecation")
    public static AppInfo load() {
        Context context = AlContext.appContext();
        if (context == null) return null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = info.packageName;
            appInfo.versionName = info.versionName;
            appInfo.versionCode = info.versionCode;
            // Empty rather than null when the package reports no signatures.
            appInfo.certMd5 = "";
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
                StringBuilder sb = new StringBuilder();
                // Each byte is masked to 0..255 and written as two lowercase hex digits, so the
                // 16-byte digest gives 32 characters.
                for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
                appInfo.certMd5 = sb.toString();
            }
            return appInfo;
        } catch (Exception e) {
            AlLog.e(e, "load app info");
        }
        return null;
    }
}
