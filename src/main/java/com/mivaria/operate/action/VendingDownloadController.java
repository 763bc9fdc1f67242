/*
 * Coordinates the download status dialog and the APK install through static state shared by all
 * callers. One status dialog is reused while its owner activity stays the same and is rebuilt for
 * another activity. showDownloadStatus installs right away when the download has finished and
 * otherwise shows progress. showInstallPromptIfReady offers installation only until it is first
 * shown, as recorded by a preference flag, and only while no install has been started.
 * resetDownload cancels the request, drops the dialog and marks the download paused.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;

import com.mivaria.operate.action.broadcast.InstallReceiverHelper;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;

public class VendingDownloadController {

    public static final String KEY_SHOW_INSTALL_DIALOG = "key_show_install_dialog";

    /**
     * Reused across calls while its owner activity matches; cleared by resetDownload so the next
     * call builds a new one.
     */
    public static VADStatueDialog statusDialog;

    /**
     * Set only after the system installer was launched; from then on showInstallPromptIfReady does
     * nothing.
     */
    public static boolean installCompleted;

    /**
     * When true, an existing finished download's install prompt is not shown again.
     */
    public static boolean dialogSuppressed;

    /**
     * 下载状态Dialog：已下载完成时直接安装，否则显示下载状态
     */
    public static void showDownloadStatus(final Activity activity, UrlProjection proj, DialogInterface.OnDismissListener canceledListener) {
        proj.addDownloadByCustom();
        // A dialog tied to another activity is replaced so it never shows on a window that is not
        // the caller's.
        if (statusDialog == null || statusDialog.getOwnerActivity() != activity) {
            statusDialog = new VADStatueDialog(activity, proj);
        }
        // A null listener keeps whatever dismiss listener the reused dialog already had.
        if (canceledListener != null) {
            statusDialog.setOnDismissListener(canceledListener);
        }

        // A finished download skips the status dialog and goes straight to the installer after a
        // success toast.
        if (proj.status() == DownloadManager.STATUS_SUCCESSFUL) {
            ActivityExt.toast(Res.string("thee_download_toast_success"));
            installApk(proj, new DownloadProgress());
        } else {
            statusDialog.show();
        }
    }

    public static void showInstallPromptIfReady(Activity activity) {
        if (!installCompleted) {
            if (statusDialog != null) {
                if (statusDialog.projection.status() == DownloadManager.STATUS_SUCCESSFUL
                        && !dialogSuppressed && !SdkPreference.get(KEY_SHOW_INSTALL_DIALOG, false)) {
                    if (statusDialog.getOwnerActivity() != activity) {
                        statusDialog = new VADStatueDialog(activity,
                                statusDialog.projection);
                    }
                    statusDialog.show();
                    statusDialog.showInstall();
                    SdkPreference.set(KEY_SHOW_INSTALL_DIALOG, true);
                }
            } else {
                // Without a dialog the prompt is considered only when
                // PlatformHelper.hasVendorApp(true) returns false, checking the model's URL
                // directly.
                if (!PlatformHelper.hasVendorApp(true)) {
                    UrlProjection downloadProjection = WebkitDownloader.getProjection(VendingAppDownload.getCurrentModel().downloadUrl);
                    if (downloadProjection.status() == DownloadManager.STATUS_SUCCESSFUL
                            && !SdkPreference.get(KEY_SHOW_INSTALL_DIALOG, false)) {
                        // Built on the provider's current activity, not the one passed in.
                        statusDialog = new VADStatueDialog(OperateProvider.getInstance().getActivity(), downloadProjection);
                        statusDialog.show();
                        statusDialog.showInstall();
                        SdkPreference.set(KEY_SHOW_INSTALL_DIALOG, true);
                    }
                }
            }
        }
    }

    public static void installApk(UrlProjection projection, DownloadProgress progress) {
        // Status 0, which matches none of the DownloadManager status constants, is let through
        // along with a successful download.
        if (projection.status() != DownloadManager.STATUS_SUCCESSFUL
                && projection.status() != 0) {
            progress.onResult(3, Res.getString(Res.string("thee_ope_upd_error_no_file")));
            return;
        }
        // The install receiver is registered before the installer starts, and only when the
        // vending config enables it.
        if (OperateProvider.getInstance().getConfigModel().vendingConfig.installReceiverEnabled) {
            InstallReceiverHelper.register();
        }
        // Progress is set to 5 before the installer starts; the result then goes through onResult
        // with code 3 on either failure and 0 on success.
        progress.onProgress(5L);
        if (!App.install(new File(projection.filepath()))) {
            progress.onResult(3, Res.getString(Res.string("thee_ope_upd_error_launch_apk_installer")));
            return;
        }
        progress.onResult(0, Res.getString(Res.string("thee_ope_vending_app_install_complete")));
        installCompleted = true;
    }

    public static void resetDownload(final String url) {
        // The request is cancelled before the dialog is dropped, and the projection is marked
        // paused so later prompts offer to continue.
        ApiVendingDownload.cancelDownload();//取消下载请求
        statusDialog = null;
        WebkitDownloader.getProjection(url).setStatus(DownloadManager.STATUS_PAUSED);
    }
}
