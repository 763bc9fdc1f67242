/*
 * Static entry points for the upgrade flow. It checks for an upgrade on the thread pool, fetches
 * the model, shows the dialog chosen by UpgradeController, downloads the APK or patch to the
 * model's temp path, and then applies it. Progress goes through UpgradeProgress, and failures
 * detected in this class report code 3 with a resource message. applyUpgrade relies on flags that
 * downloadUpgrade sets through markLocalFileReady, and a finished merge switches the model to a
 * local APK.
 */
package com.mivaria.operate.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

/**
 * 升级的action
 */
@SuppressWarnings("unused")
public class ApiUpgrade {

    /**
     * Holds only the latest download so cancelDownload can reach it; each downloadUpgrade call
     * replaces it.
     */
    public static TaskDownload downloadTask;
    /**
     * Equals 1048576, so 52428800 bytes / BYTES_PER_MB gives 50.0.
     */
    public static final float BYTES_PER_MB = 1024 * 1024f;

    public static void checkUpgrade(UpgradeProgress<UpgradeInfo> progress) {
        new TaskCheck(progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void applyUpgrade(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        // A ready full APK wins over a ready patch when both flags are set.
        if (model.hasLocalApk()) {
            progress.onProgress(5);
            boolean apkInstalled = App.install(new File(model.getTempFilePath()));
            if (!apkInstalled) {
                progress.onFinished(3, Res.getString(Res.string("thee_ope_upd_error_launch_apk_installer")), null);
            }
        } else if (model.hasLocalPatch()) {
            TaskMerge taskMerge = new TaskMerge();
            taskMerge.setProgress(new UpgradeProgress<Void>() {
                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... progressValues) {
                    progress.onProgress(progressValues);
                    // TaskMerge reports 5 just before installing the merged file. That file sits
                    // at the path useLocalApk switches the model to, so a later call installs it
                    // directly.
                    if (progressValues[0] == 5) {
                        model.useLocalApk();
                    }
                }

                @Override
                public void onFinished(int state, String message, Void result) {
                    progress.onFinished(state, message, null);
                }
            });
            // TaskMerge reads params[0] as the installed source APK and params[1] as the
            // downloaded patch.
            taskMerge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getSourceDir(), model.getTempFilePath());
        } else {
            progress.onFinished(3, Res.getString(Res.string("thee_ope_upd_error_no_file")), null);
        }
    }

    public static void fetchUpgrade(AlListener<UpgradeModel> listener) {
        new UpgradeProvider().requestUpgrade(listener);
    }

    public static void showUpgradeDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        UpgradeController.showUpgrade(model, listener);
    }

    public static void downloadUpgrade(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        String tempFilePath = model.getTempFilePath();
        downloadTask = new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                int code = result.code();
                progress.onFinished(code, result.message(), result.data());
                // Every result is forwarded first; only codes 0 and -1 then mark the downloaded
                // file as ready for applyUpgrade.
                if (code != 0 && code != -1) {
                    return;
                }
                model.markLocalFileReady();
            }
        });
        // The target file must exist before the task runs; if it cannot be created, no download
        // starts.
        boolean isCreate = SdkFileIO.touchIfNeed(tempFilePath);
        if (isCreate) {
            SdkFileIO.chmod(tempFilePath);
            if (model.isPatchType()) {
                // upgradeType picks the patch or the full APK; the task receives the URL, the
                // target path and the expected MD5 in that order.
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getPatchUrl(), tempFilePath, model.getPatchMd5());
            } else {
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getApkUrl(), tempFilePath, model.getApkMd5());
            }
        } else {
            progress.onFinished(3, Res.getString(Res.string("thee_download_error_io")), null);
        }
    }

    public static void cancelDownload() {
        if (downloadTask != null) {
            // cancel(true) may interrupt the running worker; clearing the field makes a repeated
            // call do nothing.
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }
}
