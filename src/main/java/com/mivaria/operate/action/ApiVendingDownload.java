/*
 * Runs one file download at a time through the static currentTask. It writes to a temporary path
 * and renames the file to its final path when the download ends. After a rename it writes a client
 * code into the file before reporting to the caller's DownloadProgress. cancelDownload and
 * isTaskCancelled act on the same static task, and deleteRecursively empties a directory tree.
 */
package com.mivaria.operate.action;

import android.os.AsyncTask;

import com.m.channel.writer.BlockWriter;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;

/**
 * API - 开始下载任务
 */
public class ApiVendingDownload {

    /**
     * 1024 × 1024 = 1048576 bytes, held as a float.
     */
    public static final float MEGABYTE = 1024.0f * 1024;

    public static TaskDownload currentTask;

    public static void startDownload(final UrlProjection projection, final DownloadProgress progress) {
        final String filePath = projection.filepath();          // 已下载的文件路径
        final String tempPath = projection.tempFilepath();      // 下载的临时文件路径

        // A second request for the same URL while that task is RUNNING returns silently, with no
        // progress callbacks. A different URL, or a task that is no longer running, gets a new
        // task that overwrites currentTask.
        if (currentTask != null
                && projection.url().equals(currentTask.urlId)
                && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // 异步下载文件
        currentTask = new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                int code = result.code();
                // Only codes 0 and -1 go on to the rename; any other code is passed straight to
                // the caller with its message.
                if (code != 0 && code != -1) {
                    progress.onFinished(code, result.message());
                    return;
                }

                final File srcFile = new File(tempPath);
                final File distFile = new File(filePath);
                // If the rename fails, the caller still gets the download's code and message, but
                // no client code is written.
                if (srcFile.renameTo(distFile)) {
                    projection.setStatus(8);
                    // 下载完成时把clientCode写入文件
                    ClientCodeReceiver.requestClientCode(clientCode -> {
                        if (clientCode.success()) {
                            try {
                                BlockWriter.write(distFile, clientCode.data());
                            } catch (Throwable e) {
                                AlLog.e(e.toString());
                            }
                        }
                        progress.onFinished(code, result.message());
                    });
                } else {
                    progress.onFinished(code, result.message());
                }
            }
        });
        // The task starts only if the temp file exists or can be created; otherwise the caller
        // gets code 3 with the IO error text.
        if (SdkFileIO.touchIfNeed(tempPath)) {
            // urlId is set before the task executes so the duplicate check above can match a
            // request that comes in while it runs; the URL and temp path are the task's
            // parameters.
            currentTask.urlId = projection.url();
            SdkFileIO.chmod(tempPath);
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projection.url(), tempPath);
            projection.setStatus(2);
            SdkPreference.set("key_show_install_dialog", false);
        } else {
            progress.onFinished(3, Res.getString(Res.string("thee_download_error_io")));
        }
    }

    public static void cancelDownload() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    public static boolean isTaskCancelled() {
        // A null task counts as cancelled, so this is also true before any download and after
        // cancelDownload.
        return currentTask == null || currentTask.isCancelled();
    }

    /**
     * Deletes every file at every depth but keeps the directories, including root; a missing root
     * or a plain file is ignored, and a null listing (I/O error) is skipped.
     */
    public static void deleteRecursively(File root) {
        if (!root.exists() || !root.isDirectory()) {
            return;
        }

        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                else {
                    file.delete();
                }
            }
        }
    }
}
