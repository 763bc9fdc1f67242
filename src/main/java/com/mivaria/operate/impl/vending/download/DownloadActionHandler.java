/*
 * Static helpers run one APK download at a time and the install that follows it. startDownload
 * wraps the caller's progress listener in a TaskDownload stored in the shared downloadTask field.
 * The task downloads into a .temp file, which is renamed to the final path when it finishes. The
 * platform code block is then written into the APK, and only after that is success reported. A
 * UrlProjection's status is written by reflection through setStatus and read by isDownloaded and
 * installApk. isRouteHandlerInstalled separately asks the package manager for activities that
 * answer the route action.
 */
package com.mivaria.operate.impl.vending.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.mivaria.operate.impl.provider.ImplPlatformCodeProvider;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.writer.BlockWriter;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadActionHandler {
    public static final String routeAction = "com.ssbq.vending.action.ROUTE";
    public static final String packagePrefix = "com.ssbq.";
    /**
     * Shared across calls. startDownload refuses to start while this task is RUNNING, and
     * cancelDownload clears it back to null.
     */
    public static TaskDownload downloadTask;

    /**
     * Thin alias for setStatus, used from inside the download callback.
     */
    public static void updateStatus(UrlProjection projection, int status) {
        setStatus(projection, status);
    }

    /**
     * No task at all counts as cancelled, so this returns true before the first download and after
     * cancelDownload.
     */
    public static boolean isDownloadCancelled() {
        return downloadTask != null ? downloadTask.isCancelled() : true;
    }

    /**
     * Cancels with interruption allowed and drops the reference, so the next startDownload builds
     * a fresh task.
     */
    public static void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    public static void startDownload(final UrlProjection projection, final AlProgress<Void> progress) {
        final String filepath = projection.filepath();
        // 写到临时文件，下载完成后再改名，改名成功为下载成功标志
        final String tempFilepath = filepath.replace(".apk", ".temp");
        // A second call while a task is running returns without any callback to the given
        // listener. A finished or cancelled task is simply replaced.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // The wrapper forwards start and progress unchanged and only reshapes the finish result.
        downloadTask = new TaskDownload(new AlProgress<Void>() {
            public String reserved;
            @Override
            public void onProgress(long... snapshot) {
                // Only the first two snapshot values are passed on; DownloadDialog reads them as
                // done bytes and total bytes.
                progress.onProgress(snapshot[0], snapshot[1]);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                int code = result.code();
                // 0 或 -1 进入完成流程
                if (code != 0 && code != -1) { // 失败或取消
                    progress.onFinished(new AlResult<Void>(code, false, result.message()));
                } else {//成功
                    //将 apk.temp格式改成 apk
                    if (new File(tempFilepath).renameTo(new File(filepath))) {//下载成功后
                        // Sets the status value 8 that isDownloaded accepts, before the platform
                        // code is written.
                        updateStatus(projection, 8);

                        JSONObject exJson=new JSONObject();
                        try {
                            exJson.put("downloadFilePath",filepath);
                        } catch (JSONException e) {
                            AlLog.e(e.toString());
                        }
                        // Success is reported only from inside this callback, after the code block
                        // has been written into the renamed APK. The result keeps the original
                        // code but carries the platform code's message.
                        ImplPlatformCodeProvider.fetchClientCode(platformCode -> {
                            BlockWriter.writeBlock(new File(filepath), platformCode.data());
                            progress.onFinished(new AlResult<Void>(code, true, platformCode.message()));
                        });
                    } else {
                        // A failed rename is reported as failure even though the download itself
                        // ended with 0 or -1.
                        progress.onFinished(new AlResult<Void>(code, false, result.message()));
                    }
                }
            }

            @Override
            public void onStart() {
                progress.onStart();
            }
        });

        // The temp file must exist, created if needed, and get its permissions before the task
        // writes to it. If it cannot be created, the listener gets code 3 with the IO error text
        // and no task runs.
        if (SdkFileIO.touchIfNeed(tempFilepath)) {
            SdkFileIO.chmod(tempFilepath);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projection.url(), tempFilepath);
            // Status 2 is set right after the task is queued, not when it actually starts.
            setStatus(projection, 2);
        } else {
            progress.onFinished(new AlResult<Void>(3, false,
                    DLLRes.getString(Res.string("thee_ope_impl_download_error_io"))));
        }
    }
    /**
     * Writes the private status field by reflection. Any failure, such as a projection class
     * without that field, is printed and ignored, leaving the status unchanged.
     */
    public static void setStatus(UrlProjection projection, int status) {
        try {
            Field field = projection.getClass().getDeclaredField("status");
            field.setAccessible(true);
            field.set(projection, status);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * force skips the downloaded check; DownloadDialog uses it right after a successful finish.
     * The install receiver is registered before the installer is launched, and a successful launch
     * resets status to 0.
     */
    public static void installApk(UrlProjection projection, boolean force) {
        if (!isDownloaded(projection) && !force) {
            DLLToast.show(Res.string("thee_ope_impl_upd_error_no_file"));
        } else { //打开安装包
            InstallReceiverHelper.register(projection.filepath());
            if (!App.install(new File(projection.filepath()))) {
                DLLToast.show(Res.string("thee_ope_impl_upd_error_launch_apk_installer"));
            } else {
                setStatus(projection, 0);
            }
        }
    }

    public static boolean isDownloaded(UrlProjection projection) {
        // Either status 8 or an existing file at the final path counts as downloaded. A leftover
        // .temp file does not, since only the renamed path is checked.
        return projection.status() == 8 || new File(projection.filepath()).exists();
    }

    /**
     * True when at least one activity answering routeAction belongs to a package whose name starts
     * with packagePrefix. Activities from other packages are only logged.
     */
    public static boolean isRouteHandlerInstalled() {
        boolean installed = false;
        List<ResolveInfo> rs = AlContext.appContext().getPackageManager().queryIntentActivities(
            new Intent(routeAction),
            PackageManager.MATCH_DEFAULT_ONLY);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo r : rs) {
            String pkg = r.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkg);
            if (pkg.startsWith(packagePrefix)) {
                packages.add(pkg);
                installed = true;
            }
        }
        return installed;
    }
}
