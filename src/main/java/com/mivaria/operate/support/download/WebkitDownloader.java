/*
 * Keeps one UrlProjection per url and runs their system downloads. getProjection creates or
 * returns the shared object. enqueue passes a request to DownloadManager and records its id. The
 * receiver set up by init maps each completion broadcast back to a projection, shows a toast with
 * the result and starts installing finished apk files. init must have run for completions to be
 * reported.
 */
package com.mivaria.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载目标表（按地址）与系统下载管理器的后台下载：下载完成时提示，apk 文件拉起安装
 */
public class WebkitDownloader {
    /**
     * Keyed by url. Only this class touches the map and nothing removes entries, so a url keeps
     * the same object for the life of the process; access goes through the class lock.
     */
    private static Map<String, UrlProjection> sDownloadMemo = new HashMap<>();
    /**
     * Non-null once registered, so repeated init calls register only one receiver.
     */
    private static BroadcastReceiver sCompleteReceiver;

    /** 登记系统下载完成的广播 */
    public static synchronized void init() {
        Context context = AlContext.appContext();
        // Without an application context nothing is registered, and a later call can try again.
        if (context == null || sCompleteReceiver != null) {
            return;
        }
        sCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A broadcast without an id yields -1, which findByDownloadId turns into null.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                UrlProjection projection = findByDownloadId(id);
                if (projection != null) {
                    onComplete(projection);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // API 33 added the flag form of registerReceiver; the receiver is marked exported so the
        // system's completion broadcast can reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(sCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(sCompleteReceiver, filter);
        }
    }

    public static UrlProjection getProjection(String url) {
        return getProjection(url, null);
    }

    /** 同一地址返回同一对象；第二个参数为目标的包名（或游戏标识），首次给出时记下 */
    public static synchronized UrlProjection getProjection(String url, String pkgName) {
        // A null url is stored under the empty string, so all null lookups share one projection.
        String key = url == null ? "" : url;
        UrlProjection projection = sDownloadMemo.get(key);
        if (projection == null) {
            projection = new UrlProjection(key, pkgName);
            sDownloadMemo.put(key, projection);
        } else if (projection.pkgName == null && pkgName != null) {
            projection.pkgName = pkgName;
        }
        return projection;
    }

    /**
     * Called from UrlProjection.download. It gives up with a toast when DownloadManager is
     * unavailable or the target folder cannot be made. Status is set to pending at once, so a
     * repeated download() call is skipped until DownloadManager reports otherwise.
     */
    static void enqueue(UrlProjection projection) {
        Context context = AlContext.appContext();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        File file = new File(projection.filepath());
        if (dm == null || !SdkFileIO.mkdirsIfNeed(file.getParent())) {
            ActivityExt.toast(Res.string("thee_download_error_io"));
            return;
        }
        SdkFileIO.rm(file);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(projection.url()))
                .setDestinationUri(Uri.fromFile(file))
                .setTitle(file.getName())
                .setDescription(Res.getString(Res.string("thee_download_message_download_dir"), file.getParent()))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (file.getName().endsWith(".apk")) {
            request.setMimeType("application/vnd.android.package-archive");
        }
        // This id is what ties the later completion broadcast to this projection.
        projection.downloadId = dm.enqueue(request);
        projection.setStatus(DownloadManager.STATUS_PENDING);
        AlLog.v("[Download] enqueue %s", projection);
    }

    private static synchronized UrlProjection findByDownloadId(long id) {
        if (id == -1) {
            return null;
        }
        for (UrlProjection projection : sDownloadMemo.values()) {
            // Custom downloads are skipped even if they still carry an old system id.
            if (!projection.downloadByCustom && projection.downloadId == id) {
                return projection;
            }
        }
        return null;
    }

    private static void onComplete(UrlProjection projection) {
        // Reads the status from DownloadManager again, so a broadcast for a failed task shows the
        // error toast.
        int status = projection.status();
        AlLog.v("[Download] complete %s", projection);
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            ActivityExt.toast(Res.string("thee_download_error_io"));
            return;
        }
        ActivityExt.toast(Res.string("thee_download_toast_success"));
        if (projection.filepath().endsWith(".apk") && App.install(projection.filepath())) {
            // Status 0 means installed or install started, and is set only when App.install
            // reports true.
            projection.setStatus(0);
        }
    }
}
