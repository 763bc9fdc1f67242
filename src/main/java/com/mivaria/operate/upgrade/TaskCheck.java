/*
 * Runs the version check as an AsyncTask. doInBackground asks the server synchronously, and
 * onPostExecute, which AsyncTask runs on the main thread, hands code, message and model to
 * progress.onFinished. A failed request becomes a fresh model built from the result. A successful
 * one gets the installed APK's path and MD5, then a download directory under mainDir, and code 0.
 */
package com.mivaria.operate.upgrade;

import android.os.AsyncTask;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The version check: asks the server, and when a newer version is out, prepares its download
 * directory and looks for a file downloaded before. Code 0 means "an upgrade is ready to show".
 */
class TaskCheck extends AsyncTask<Void, Void, UpgradeModel> {

    public static final String DOWNLOAD_DIR = "upgrade";

    public final UpgradeProgress<UpgradeInfo> progress;

    public TaskCheck(UpgradeProgress<UpgradeInfo> progress) {
        this.progress = progress;
    }

    @Override
    public void onPreExecute() {
        progress.onStart();
    }

    @Override
    public UpgradeModel doInBackground(Void... params) {
        AlResult<UpgradeModel> result = new UpgradeProvider().requestUpgrade();
        if (!result.success()) {
            return new UpgradeModel().fromResult(result);
        }
        UpgradeModel model = result.data();
        // The installed APK is the base a patch applies to (TaskMerge checks it is readable).
        String sourceDir = App.applicationInfo().sourceDir;
        // The MD5 stays null when the APK can't be read or hashing throws.
        model.setSourceDir(sourceDir).setSourceMd5(SdkFileIO.accessible(sourceDir) ? fileMd5(sourceDir) : null);
        String mainDir = AlContext.options().mainDir();
        // A missing main directory or a failed mkdirs of its upgrade child returns CODE_ERROR with
        // the check-error text. The server's data stays in the model.
        if (mainDir == null || !SdkFileIO.mkdirs(new File(mainDir), DOWNLOAD_DIR)) {
            return model.setCode(UpgradeInfo.CODE_ERROR).setMessage(Res.getString(Res.string("thee_ope_upd_check_error")));
        }
        model.prepareDownloadDir(mainDir + File.separator + DOWNLOAD_DIR);
        return model.setCode(0);
    }

    /**
     * Streams the file in 16 KB chunks and returns the digest as 32 lowercase hex digits. Any
     * exception, such as an I/O error, yields null.
     */
    private static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two digits, e.g. -1 & 0xff = 255 gives ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPostExecute(UpgradeModel model) {
        progress.onFinished(model.getCode(), model.getMessage(), model);
    }
}
