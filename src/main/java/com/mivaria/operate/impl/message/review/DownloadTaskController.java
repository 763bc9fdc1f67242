/*
 * Keeps the latest TaskDownload in currentTask and downloads into the projection's temp file.
 * startTask skips a request whose URL matches a running task; otherwise it creates the temp file,
 * starts the download on the thread pool and sets status 2. On success the finish handler renames
 * the file to its final path, sets status 8 and has the provider run writeAuthCode with that path
 * before forwarding the result. cancelTask and isTaskCancelled act only on currentTask.
 */
package com.mivaria.operate.impl.message.review;

import android.os.AsyncTask;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadTaskController {
    /**
     * Last task started; a request for another URL replaces it without cancelling the task already
     * running.
     */
    public static TaskDownload currentTask;

    public DownloadTaskController() {
    }

    public static void startTask(final UrlProjection projection, final AbsDownloadProgress progress) {
        final String filepath = projection.filepath();
        final String tempFilepath = projection.tempFilepath();
        TaskDownload task = currentTask;
        // Skip when the same url is already downloading
        if (task == null || task.getStatus() != AsyncTask.Status.RUNNING || !task.urlId.equals(projection.url())) {
            currentTask = new TaskDownload(new AlProgress<Void>() {
                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... params) {
                    progress.onProgress(params);
                }

                @Override
                public void onFinished(AlResult<Void> ret) {
                    int code = ret.code();
                    // Codes 0 and -1 both count as a finished download; any other code, or a
                    // failed rename, is forwarded unchanged and the status stays 2.
                    if (code == 0 || code == -1) {
                        File tempFile = new File(tempFilepath);
                        // The file appears at filepath only through this rename, so a partial
                        // download never reaches status 8.
                        if (tempFile.renameTo(new File(filepath))) {
                            projection.setStatus(8);
                            JSONObject jsonArgsObject = new JSONObject();
                            try {
                                jsonArgsObject.put("downloadFilePath", filepath);
                            } catch (JSONException e) {
                                AlLog.e(e.toString());
                            }
                            // The result is forwarded only when the provider calls back, so the
                            // dialog's onFinished waits on writeAuthCode even though the status is
                            // already 8.
                            DLLImplApk.singleton().getProvider().invoke(new IOperate.Args("writeAuthCode").args(jsonArgsObject).callback(response -> progress.onFinished(ret)));
                            return;
                        }
                    }
                    progress.onFinished(ret);
                }
            });
            // If the temp file cannot be created, the caller gets code 3 with the IO error text
            // and the new task is never executed.
            if (SdkFileIO.touchIfNeed(tempFilepath)) {
                // urlId is set before execution, so a second call for the same URL finds a RUNNING
                // task with a matching id and is skipped.
                currentTask.urlId = projection.url();
                SdkFileIO.chmod(tempFilepath);
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projection.url(), tempFilepath);
                projection.setStatus(2);
                return;
            }
            progress.onFinished(new AlResult<>(3, false, DLLRes.getString(Res.string("thee_ope_impl_download_error_io"))));
        }
    }

    public static void cancelTask() {
        AsyncTask task = currentTask;
        if (task != null) {
            // cancel(true) may interrupt the worker thread, and clearing currentTask means the
            // next startTask always starts a new task.
            task.cancel(true);
            currentTask = null;
        }
    }

    /**
     * With no task the answer is true, so callers get true both after cancelTask and before any
     * download.
     */
    public static boolean isTaskCancelled() {
        TaskDownload taskDownload = currentTask;
        if (taskDownload != null) {
            return taskDownload.isCancelled();
        }
        return true;
    }
}
