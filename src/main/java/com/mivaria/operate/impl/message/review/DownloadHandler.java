/*
 * Static helpers the download dialog uses to start or cancel the task, test completion, install
 * the APK and detect route apps. Completion means projection status 8, which
 * DownloadTaskController sets after the temp file is renamed to its final path.
 */
package com.mivaria.operate.impl.message.review;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHandler {
    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";
    public static final String PACKAGE_PREFIX = "com.ssbq.";

    public static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    public static void cancelDownload() {
        DownloadTaskController.cancelTask();
    }

    public static void startDownload(UrlProjection projection, AbsDownloadProgress progress) {
        DownloadTaskController.startTask(projection, progress);
    }

    public static boolean isDownloadComplete(UrlProjection projection) {
        return projection.status() == 8;
    }

    /**
     * An install is only attempted at status 8; a false result from App.install shows the launcher
     * error, and otherwise the missing-file error is shown.
     */
    public static void installApk(UrlProjection projection) {
        if (isDownloadComplete(projection)) {
            if (!App.install(new File(projection.filepath()))) {
                DLLToast.show(Res.string("thee_ope_impl_upd_error_launch_apk_installer"));
                return;
            }
            return;
        }
        DLLToast.show(Res.string("thee_ope_impl_upd_error_no_file"));
    }

    public static boolean hasRouteApps() {
        // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities in the default category
        // that answer ROUTE_ACTION are returned.
        List<ResolveInfo> resolveInfoList = AlContext.appContext().getPackageManager().queryIntentActivities(new Intent(ROUTE_ACTION), 65536);
        List<String> result = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", packageName);
            // Every match is logged, but only packages under PACKAGE_PREFIX count; the list is
            // built only to test whether it is empty.
            if (packageName.startsWith(PACKAGE_PREFIX)) {
                result.add(packageName);
            }
        }
        return !result.isEmpty();
    }
}
