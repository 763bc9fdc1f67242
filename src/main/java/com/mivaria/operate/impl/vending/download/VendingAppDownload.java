/*
 * Prepares and starts the download of the vending app described by the config model.
 * resolveDownloadUrl sends a HEAD request in the background and, when it gets a non-empty result,
 * writes it back into the model's downloadUrl. startDownload reads whatever downloadUrl holds at
 * that moment. startOrPrompt then chooses between the download dialog and PromptDialog based on
 * the projection status.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;

public class VendingAppDownload {

    public void resolveDownloadUrl() {
        String url = getModel().downloadUrl;
        if (!TextUtils.isEmpty(url)) {
            // Runs on the shared thread pool so it does not wait behind serial AsyncTasks; an
            // empty URL skips resolution altogether.
            new UrlLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * 开始下载或显示提示
     *
     * @param activity 调用活动
     */
    public void startDownload(Activity activity, boolean patch) {
        VendingAppDownloadModel model = getModel();
        UrlProjection projection = WebkitDownloader.getProjection(model.downloadUrl);
        // An empty package name is replaced by a fixed default before routing.
        projection.pkgName(TextUtils.isEmpty(model.packageName) ? "com.ssbq.vending" : model.packageName);
        startOrPrompt(activity, projection, patch);
    }



    public final VendingAppDownloadModel getModel() {
        return ImplOpeProvider.getInstance().getConfigModel().vendingApp.downloadModel;
    }

    public final void startOrPrompt(Activity activity, UrlProjection projection, boolean patch) {
        // Status 2 always opens the download dialog. Status 8 opens it only when the file at the
        // projection's path exists and shows the prompt otherwise; every other status shows the
        // prompt.
        switch (projection.status(patch)) {
            case 2:
                DownloadDialogController.showDownloadDialog(activity, projection);
                break;
            case 8:
                File file = new File(projection.filepath());
                if (file.exists()) {
                    DownloadDialogController.showDownloadDialog(activity, projection);
                } else {
                    new PromptDialog(activity, projection, patch).show();
                }
                break;
            default:
                new PromptDialog(activity, projection, patch).show();
                break;
        }
    }

    public class UrlLocationTask extends AsyncTask<String, Void, String> {
        private UrlLocationTask() {}

        @Override
        public String doInBackground(String... params) {
            try {
                Request headRequest = Request.head().api(params[0]);
                HttpURLConnection connection = Method.HEAD.openConnection(headRequest);
                // Redirects are turned off before Method.location reads the connection; with no
                // Location value, the original URL is returned unchanged.
                connection.setInstanceFollowRedirects(false);
                String location = Method.location(connection);
                if (TextUtils.isEmpty(location)) {
                    location = params[0];
                }
                params[0] = location;
                return location;
            } catch (Throwable t) {
                AlLog.e(t, " exception: %s", t.getMessage());
            }
            // Any failure returns an empty string, which onPostExecute ignores.
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // keep the configured url when resolving failed
            if (TextUtils.isEmpty(result)) {
                return;
            }
            String downloadUrl = result.startsWith("http://") || result.startsWith("https://") ? result : "https://" + result;
            getModel().downloadUrl = downloadUrl;
        }
    }
}
