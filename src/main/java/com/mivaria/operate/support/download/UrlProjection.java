/*
 * Tracks one download target per url: where its file goes and what state it is in. Status is
 * cached in a field and refreshed three ways. For system downloads it comes from DownloadManager,
 * for custom downloads the caller sets it through setStatus, and status(boolean) derives it from
 * the disk and the installed packages. download() hands the target to WebkitDownloader, whose
 * broadcast receiver later finds it again by downloadId.
 */
package com.mivaria.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.security.Sign;

import java.io.File;

/**
 * 一个下载地址对应的下载目标（由 {@link WebkitDownloader#getProjection(String)} 取得，同一地址同一对象）。
 * 状态取 {@link DownloadManager} 的 STATUS_*（1 等待，2 下载中，4 暂停，8 完成，16 失败），
 * 0 表示已安装或已拉起安装，-1 表示尚未下载。
 * 文件保存在 mainDir()/vending/ 下，以地址最后一段（去掉参数）命名。
 */
public class UrlProjection {
    public static final int STATUS_NONE = -1;

    public final String url;
    /**
     * May change after creation; getProjection fills it only while it is still null, and
     * isInstalled needs it.
     */
    public String pkgName;
    /** 系统下载的任务 id，未交给系统下载时为 -1 */
    public long downloadId = -1;
    /** 由调用方自己的 {@link TaskDownload} 下载，状态由调用方设置 */
    public boolean downloadByCustom;
    /**
     * Last known status, returned whenever no fresher value can be read.
     */
    private int status = STATUS_NONE;

    UrlProjection(String url, String pkgName) {
        this.url = url;
        this.pkgName = pkgName;
    }

    public String url() {
        return url;
    }

    public String filepath() {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (TextUtils.isEmpty(name)) {
            name = Sign.md5(url) + ".apk";
        }
        return AlContext.options().mainDir() + File.separator + "vending" + File.separator + name;
    }

    /** 下载中的临时文件，下载完成后改名为 {@link #filepath()} */
    public String tempFilepath() {
        String path = filepath();
        // b.apk becomes b.temp; a name without .apk, such as b.zip, becomes b.zip.temp.
        return path.endsWith(".apk") ? path.replace(".apk", ".temp") : path + ".temp";
    }

    /** 当前状态；交给系统下载的任务从 DownloadManager 读取 */
    public int status() {
        // Custom downloads and targets never enqueued keep the last set value; a failed or empty
        // query also leaves it unchanged.
        if (!downloadByCustom && downloadId != -1) {
            int s = querySystemStatus();
            if (s != STATUS_NONE) {
                status = s;
            }
        }
        return status;
    }

    /**
     * 按磁盘上的文件重新判断状态：下载中不变；未要求升级(patch 为 false)且包已安装为 0；
     * 文件已存在为 8；有未完成的临时文件为 4（可继续）；否则为 -1
     */
    public int status(boolean patch) {
        int s = status();
        if (s == DownloadManager.STATUS_RUNNING || s == DownloadManager.STATUS_PENDING) {
            return s;
        }
        // Order matters: an installed package wins over an existing file unless patch asks for an
        // update, and a finished file wins over a partial temp file.
        if (!patch && isInstalled()) {
            s = 0;
        } else if (new File(filepath()).exists()) {
            s = DownloadManager.STATUS_SUCCESSFUL;
        } else if (new File(tempFilepath()).length() > 0) {
            s = DownloadManager.STATUS_PAUSED;
        } else {
            s = STATUS_NONE;
        }
        status = s;
        return s;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public UrlProjection pkgName(String pkgName) {
        this.pkgName = pkgName;
        return this;
    }

    /** 交给系统下载管理器在后台下载，已在下载中时不重复下载 */
    public void download() {
        int s = status();
        if (s == DownloadManager.STATUS_RUNNING || s == DownloadManager.STATUS_PENDING) {
            return;
        }
        // Clearing the custom flag lets findByDownloadId match this target when the completion
        // broadcast arrives.
        downloadByCustom = false;
        WebkitDownloader.enqueue(this);
    }

    /**
     * After this, status() stops querying DownloadManager and completion broadcasts ignore the
     * target, so the caller must drive setStatus.
     */
    public void addDownloadByCustom() {
        downloadByCustom = true;
    }

    private boolean isInstalled() {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            AlContext.appContext().getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private int querySystemStatus() {
        DownloadManager dm = (DownloadManager) AlContext.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return STATUS_NONE;
        }
        Cursor cursor = null;
        try {
            cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                int s = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // the STATUS_* values are 1..16
                return s > 0 ? s : STATUS_NONE;
            }
        } catch (Exception e) {
            // Query exceptions, such as a missing status column, are logged and yield STATUS_NONE.
            AlLog.e(e, "query download %s failed", downloadId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return STATUS_NONE;
    }

    @Override
    public String toString() {
        return "UrlProjection{" + url + ", pkg=" + pkgName + ", status=" + status + ", id=" + downloadId + '}';
    }
}
