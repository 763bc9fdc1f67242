/*
 * Downloads an APK into a "vending" folder under the SDK main directory, writes a client code
 * block into it, launches the system installer and listens for package-added broadcasts to report
 * completion. startDownload waits on the main thread, skips work when the APK is already present,
 * downloads into a ".temp" file on the AsyncTask thread pool and renames it on finish. installApk
 * needs the file at getApkPath(url) and then arms registerInstallReceiver. Every method finds the
 * file through getApkPath, so the same URL must be passed to each of them.
 */
package com.mivaria.operate.component.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.m.channel.writer.BlockWriter;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.action.ApiVendingDownload;
import com.mivaria.operate.action.DownloadProgress;
import com.mivaria.operate.action.VendingDownloadController;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

class ApkHandler {

    /**
     * Holds the latest task only; each startDownload replaces it and cancelDownload clears it.
     */
    public TaskDownload downloadTask;
    public BroadcastReceiver installReceiver;

    public ApkHandler() {
    }

    /**
     * Present means the file exists, is non-empty and can be parsed as an archive package; a
     * zero-length or partial file fails the check.
     */
    public boolean isApkDownloaded(String url) {
        String apkPath = getApkPath(url);
        File file = new File(apkPath);
        return file.exists() && file.length() > 0 && App.archivedPackageInfo(apkPath) != null;
    }

    public void startDownload(final String url, final DownloadProgress progress) {
        // reset
        VendingDownloadController.resetDownload(url);
        // Waits 400 ms when the previous vending task was cancelled, otherwise 700 ms, before
        // starting.
        long millis = ApiVendingDownload.isTaskCancelled() ? 400 : 700;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(() -> {
            if (TextUtils.isEmpty(url)) {
                progress.onResult(3, Res.getString(Res.string("thee_download_error_head")));
                return;
            }

            final String apkPath = getApkPath(url);
            // Every ".apk" in the path becomes ".temp", e.g. ".../vending/app.apk" gives
            // ".../vending/app.temp"; a name without ".apk" makes tempPath equal apkPath.
            final String tempPath = apkPath.replace(".apk", ".temp");

            // 如果已经下载，直接告知状态
            if (isApkDownloaded(url)) {
                // Code -1 signals an existing APK; the download callback below also treats -1 as a
                // finished file.
                progress.onResult(-1, Res.getString(Res.string("thee_download_success_already")));
                return;
            }

            downloadTask = new TaskDownload(new AlProgress<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // The finished temp file is renamed to the final APK path before the client
                    // code is written, since BlockWriter targets apkPath.
                    if (result.code() == 0 || result.code() == -1) {
                        File from = new File(tempPath);
                        File to = new File(apkPath);
                        from.renameTo(to);

                        EventReport.reportApkDownloaded();

                        // progress.onResult waits for the client-code request, and is called
                        // whether or not that request or the write succeeded.
                        ClientCodeReceiver.requestClientCode(result1 -> {
                            if (result1.success()) {
                                try {
                                    BlockWriter.write(new File(apkPath), result1.data());
                                } catch (Throwable e) {
									AlLog.e(e.toString());
                                }
                            }

                            progress.onResult(result.code(), result.message());
                        });

                    } else {
                        progress.onResult(result.code(), result.message());
                    }
                }

                @Override
                public void onProgress(long... values) {
                    progress.onProgress(values);
                }
            });

            // 在代理线程中执行耗时操作
            if (SdkFileIO.touchIfNeed(tempPath)) {
                SdkFileIO.chmod(tempPath);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, tempPath);
            } else {
                progress.onResult(3, Res.getString(Res.string("thee_download_error_io")));
            }
        }, millis);
    }

    /**
     * Reports code 3 on an empty URL or when the installer can't be launched, code 2 while the
     * installer runs, and later code 0 from the receiver once the package is installed.
     */
    public void installApk(String url, final AlListener<Void> callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onFinished(
                    new AlResult<Void>(3, false, Res.getString(Res.string("thee_ope_upd_error_no_file"))));
            return;
        }
        String apkFile = getApkPath(url);
        boolean ret = App.install(apkFile);
        if (ret) {
            // Registered before the code 2 callback so a quick install broadcast is not missed.
            registerInstallReceiver(url, callback);
            callback.onFinished(
                    new AlResult<Void>(2, true, Res.getString(Res.string("thee_ope_web_apk_download_install_processing"))));
        } else {
            callback.onFinished(
                    new AlResult<Void>(3, false, Res.getString(Res.string("thee_ope_upd_error_launch_apk_installer"))));
        }
    }

    /**
     * Each call creates and registers a new receiver and overwrites installReceiver; the receiver
     * unregisters itself only on a matching package.
     */
    public final void registerInstallReceiver(final String url, final AlListener<Void> callback) {
        installReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    Uri packageUri = intent.getData();
                    // For a "package:<name>" URI the scheme-specific part is the package name;
                    // only one fixed name triggers completion.
                    if (packageUri != null && "com.ssbq.vending".equals(packageUri.getSchemeSpecificPart())) {
                        // 安装完成回调
                        callback.onFinished(new AlResult<Void>(0, true, Res.getString(Res.string("thee_ope_vending_app_install_complete"))));
                        WebkitDownloader.getProjection(url).setStatus(8);
                        // Removes the whole vending folder, including the APK, so isApkDownloaded
                        // returns false afterwards.
                        ApiVendingDownload.deleteRecursively(new File(AlContext.options().mainDir() + File.separator + "vending"));
                        EventReport.reportVendingInstalled();
						AlLog.v("[INSTALL] unregister install receiver, %s", installReceiver.getClass());
                        // Unregistering after the first match means the completion callback fires
                        // at most once per registration.
                        ReceiverCompat.unregisterReceiver(installReceiver);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
		AlLog.v("[INSTALL] register install receiver, %s", installReceiver.getClass());
        ReceiverCompat.registerReceiver(installReceiver, filter);
    }

    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    public final String getApkPath(String url) {
        String name = (url.lastIndexOf("?") != -1)
                ? url.substring(url.lastIndexOf('/', url.lastIndexOf("?")) + 1, url.lastIndexOf("?"))
                : url.substring(url.lastIndexOf('/') + 1);
        return AlContext.options().mainDir() + File.separator + "vending" + File.separator + name;
    }

}
