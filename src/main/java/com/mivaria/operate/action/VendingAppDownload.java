/*
 * Keeps the downloadable app's config in one static model and picks which dialog to show from the
 * state of its download. loadModel must run first: showDownloadDialog silently does nothing
 * without a model, and resolveDownloadUrl reads the model's URL. UrlLocationTask sends a HEAD
 * request in the background with redirects turned off, takes the Location header if present, and
 * writes the final URL back into the shared model.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 专享板下载
 */
public class VendingAppDownload {


    /**
     * Static, so every instance and the static getters see the model from the last loadModel call;
     * a null JSON object keeps the previous model.
     */
    public static VendingAppDownloadModel downloadModel;

    public void loadModel(JSONObject object) {
        if (object != null) {
            downloadModel = new VendingAppDownloadModel();
            downloadModel.parse(object);
        }
    }

    public static VendingAppDownloadModel getDownloadModel() {
        return downloadModel;
    }

    public void resolveDownloadUrl() {
        if (!TextUtils.isEmpty(downloadModel.downloadUrl)) {
            // THREAD_POOL_EXECUTOR lets this lookup run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            new UrlLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadModel.downloadUrl);
        }
    }

    public void showDownload(Activity activity) {
        showDownloadDialog(activity, false);
    }

    public void showDownloadDialog(Activity activity, boolean isMandatory) {
        if (downloadModel == null) return;
        UrlProjection mainProj = WebkitDownloader.getProjection(downloadModel.downloadUrl);
        // A model without a package name falls back to the fixed default package for the
        // projection.
        mainProj.pkgName(TextUtils.isEmpty(downloadModel.packageName) ? "com.ssbq.vending" : downloadModel.packageName);
        showStatusDialog(activity, mainProj, isMandatory);
    }

    public final void showStatusDialog(Activity activity, UrlProjection projection, boolean isMandatory) {
        switch (projection.status(isMandatory)) {
            case DownloadManager.STATUS_SUCCESSFUL: //下载完成：弹安装框
                // A finished download whose file was deleted is treated like a fresh one and the
                // download dialog is offered again.
                if (new File(projection.filepath()).exists()) {
                    VendingDownloadController.showDownloadStatus(activity, projection, null);//安装
                } else {
                    new VendingAppDownloadDialog(activity, projection, isMandatory).show();
                }
                break;
            case DownloadManager.STATUS_RUNNING: // 弹安装框
                VendingDownloadController.showDownloadStatus(activity, projection, null);
                break;
            // Every other status, such as paused, pending or failed, offers the download dialog.
            default:
                new VendingAppDownloadDialog(activity, projection, isMandatory).show();
                break;
        }
    }

    public static VendingAppDownloadModel getCurrentModel() {
        return downloadModel;
    }

    public class UrlLocationTask extends AsyncTask<String, Void, String> {

        private UrlLocationTask() {
        }

        @Override
        public String doInBackground(String[] params) {
            try {
                HttpURLConnection connection = Method.HEAD.openConnection(Request.head()
                        .api(params[0]));
                // With redirects off, only the first hop's Location header is read, not the final
                // target of a redirect chain.
                connection.setInstanceFollowRedirects(false);
                String location = Method.location(connection);
                // No Location header means the original URL is kept and returned as is.
                return params[0] = TextUtils.isEmpty(location) ? params[0] : location;
            } catch (Throwable t) {
                AlLog.e(t," exception: %s",t.getMessage());
                // An empty result signals failure to onPostExecute, which then leaves the model
                // unchanged.
                return "";
            }
        }

        @Override
        public void onPostExecute(String downloadUrl) {
            // keep the current url when the lookup failed
            if (TextUtils.isEmpty(downloadUrl)) {
                return;
            }
            if (!(downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://"))) {
                downloadUrl = "https://" + downloadUrl;
            }
            // onPostExecute runs on the main thread, so the shared model's URL is replaced there.
            getDownloadModel().downloadUrl = downloadUrl;
        }

    }
}
