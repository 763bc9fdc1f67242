/*
 * Finds installed apps whose activities handle ROUTE_ACTION and whose package starts with
 * VENDING_PACKAGE_PREFIX, and caches a positive result in hasVendingApp. It picks one such package
 * to target and checks whether the vending app version is above a fixed baseline.
 */
package com.mivaria.operate.impl.vending.action;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class VendingAppChecker {

    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";
    public static final String VENDING_PACKAGE = "com.ssbq.vending";
    public static final String VENDING_PACKAGE_PREFIX = "com.ssbq.";

    /**
     * Only queryVendingPackages sets this, and only to true; nothing resets it, so after a match a
     * non-forced isInstalled returns true without querying again.
     */
    public static boolean hasVendingApp;

    public VendingAppChecker() {
    }

    public static boolean isInstalled(final boolean force) {
        // With force true, or before any match, the package manager is always queried.
        if (!force && hasVendingApp) {
            return hasVendingApp;
        }
        return !queryVendingPackages().isEmpty();
    }

    public static List<String> queryVendingPackages() {
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category.
        final List<ResolveInfo> resolves = AlContext.appContext().getPackageManager().queryIntentActivities(new Intent(ROUTE_ACTION), PackageManager.MATCH_DEFAULT_ONLY);
        final List<String> packages = new ArrayList<>();
        for (final ResolveInfo resolve : resolves) {
            final String pkg = resolve.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkg);
            if (pkg.startsWith(VENDING_PACKAGE_PREFIX)) {
                hasVendingApp = true;
                packages.add(pkg);
            }
        }
        return packages;
    }

    /**
     * Choice order: the only match, then the host package if it matched, then VENDING_PACKAGE,
     * then the alphabetically first. For example, two matches where neither is the host or
     * VENDING_PACKAGE return the one that sorts first; no match returns "".
     */
    public static String pickVendingPackage() {
        final List<String> packages = queryVendingPackages();
        final String deviceSource = ImplOpeProvider.getInstance().getDeviceModel().hostPackageName;
        if (packages.isEmpty()) {
            return "";
        } else if (packages.size() == 1) {
            return packages.get(0);
        } else if (!TextUtils.isEmpty(deviceSource) && packages.contains(deviceSource)) {
            return deviceSource;
        } else if (packages.contains(VENDING_PACKAGE)) {
            return VENDING_PACKAGE;
        } else {
            Collections.sort(packages);
            return packages.get(0);
        }
    }

    public static boolean isVendingVersionAboveBaseline() {
        final String versionString = App.vendingAppVersionName();
        if (TextUtils.isEmpty(versionString)) {
            return false;
        }
        final String[] versionArray = versionString.split("\\.");
        if (versionArray.length != 4) {
            return false;
        }
        try {
            final int major = Integer.parseInt(versionArray[0]);
            final int minor = Integer.parseInt(versionArray[1]);
            final int build = Integer.parseInt(versionArray[2]);
            final int revise = Integer.parseInt(versionArray[3]);
            switch (major) {
                case 1:
                    switch (minor) {
                        case 2:
                            switch (build) {
                                case 4:
                                    return revise != 0 && revise > 0;
                                default:
                                    return build > 4;
                            }
                        default:
                            return minor > 2;
                    }
                default:
                    return major > 1;
            }
        } catch (final NumberFormatException e) {
            return false;
        }
    }

}
