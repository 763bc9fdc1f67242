/*
 * Stateless checks against the application context: whether an intent action resolves to an
 * activity, a package is installed, an activity is still alive, the network is up and permissions
 * are held. The checks that use the context read it through AlContext.appContext, so it has to be
 * set first.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

public class AlChecker {
    public static final String PKG_SSBQ_VENDING = "com.ssbq.vending";
    public static final String PKG_MOBILE_QQ = "com.tencent.mobileqq";
    public static final String PKG_WECHAT = "com.tencent.mm";

    // === static helpers ===

    public static boolean isActionSupported(String action) {
        // An empty action returns false before any resolution is attempted.
        return !TextUtils.isEmpty(action) && isIntentSupported(new Intent(action));
    }

    /**
     * Restricts resolution to the given package; an empty action returns false without resolving.
     */
    public static boolean isActionSupported(String action, String pkg) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(pkg);
            return isIntentSupported(intent);
        }
        return false;
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static boolean isActivityValid(Context ctx) {
        // Any non-Activity context, including an application context or null, counts as invalid.
        return ctx instanceof Activity && !((Activity) ctx).isFinishing();
    }

    public static boolean isAppInstalled(String pkg) {
        return App.applicationInfo(pkg) != null;
    }

    public static boolean isIntentSupported(Intent intent) {
        return intent.resolveActivity(AlContext.appContext().getPackageManager()) != null;
    }

    public static boolean isNetworkValid() {
        ConnectivityManager manager = (ConnectivityManager)
                AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // Requires an active network that also reports itself available; no active network
            // returns false.
            return networkInfo != null && networkInfo.isAvailable();
        }
    }

    /**
     * Returns false at the first denied permission; with no arguments it returns true.
     */
    public static boolean isPermissionGranted(String... permissions) {
        if (shouldCheckPermissions()) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(AlContext.appContext(), permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isQQInstalled() {
        return isAppInstalled(PKG_MOBILE_QQ);
    }

    public static boolean isVendingAppInstalled() {
        return isAppInstalled(PKG_SSBQ_VENDING);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(PKG_WECHAT);
    }

    public static boolean shouldCheckPermissions() {
        // Always true, so isPermissionGranted always performs the check.
        return true;
    }
}
