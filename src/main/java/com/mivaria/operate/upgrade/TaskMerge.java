/*
 * Rebuilds a full APK in the background from the installed source APK and a downloaded patch via
 * the native applyPatch, then launches the installer. It reports progress 4 before work starts and
 * 5 just before installing. Failures go to onFinished with code 1 for file problems, 2 for a
 * failed patch, or 3 when the installer cannot be launched.
 */
package com.mivaria.operate.upgrade;

import android.os.AsyncTask;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {

    public UpgradeProgress<Void> progress;
    /**
     * Set in doInBackground and read in onPostExecute; stays null if the access check fails.
     */
    public String mergedPath;

    public TaskMerge() {}

    public void setProgress(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    public void onPreExecute() {
        if (progress != null) {
            progress.onProgress(4);
        }
    }

    @Override
    public AlResult<Void> doInBackground(String... params) {
        String apkPath = params[0];
        String patchPath = params[1];
        if (!SdkFileIO.accessible(patchPath) || !SdkFileIO.accessible(apkPath)) {
            return new AlResult<>(1, false, Res.string("thee_ope_upd_error_file_access"));
        }
        // Strips ".patch", so "/dl/game.apk.patch" becomes "/dl/game.apk".
        mergedPath = patchPath.replace(".patch", "");
        // Any earlier output is deleted so the patch writes into a freshly created file.
        SdkFileIO.rm(mergedPath);
        boolean isCreate = SdkFileIO.touchIfNeed(mergedPath);
        if (!isCreate) {
            return new AlResult<>(1, false, Res.string("thee_ope_upd_error_merge_io"));
        }
        SdkFileIO.chmod(mergedPath);
        int returnCode = applyPatch(patchPath, apkPath, mergedPath);
        // applyPatch returns 0 on success; any other value is reported as code 2.
        if (returnCode == 0) {
            return AlResult.OK;
        } else {
            return new AlResult<>(2, false, Res.string("thee_ope_upd_error_merge_xdelta3"));
        }

    }

    @Override
    public void onPostExecute(AlResult<Void> result) {
        if (progress != null) {
            if (result.success()) {
                progress.onProgress(5);
                boolean install = App.install(new File(mergedPath));
                if (!install) {
                    progress.onFinished(3, Res.getString(Res.string("thee_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                progress.onFinished(result.code(), result.message(), null);
                // Removes a partial merged file; skipped when the failure came before mergedPath
                // was set.
                if (mergedPath != null) {
                    SdkFileIO.rm(mergedPath);
                }
            }
        } else {
            AlLog.v("Patch merge finished, bug progress listener is null");
        }
    }

    /**
     * 合并补丁到源文件
     *
     * @param patch     patch Path Name
     * @param oldApk    oldFile Name
     * @param newApk    return File Name
     * @return 0 ： 成功。 非0：失败。
     */
    public static native int applyPatch(String patch, String oldApk, String newApk);
}
