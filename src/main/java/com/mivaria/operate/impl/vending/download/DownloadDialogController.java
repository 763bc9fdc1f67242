/*
 * Entry point that records the projection in a download memo map, reached by reflection, then
 * installs an APK that is already present or opens DownloadDialog. If the file already exists at
 * the final path, no dialog is shown. Otherwise the dialog starts the download, and a projection
 * whose status is already 8 is sent to install right after showing.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;

import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

public class DownloadDialogController {
    public static void showDownloadDialog(Activity owner, UrlProjection url) {
        try {
            // A missing class or field, or any other reflection failure, is only printed, and a
            // null map is skipped; the logic below runs either way. Entries are keyed by URL, so a
            // repeated URL replaces the earlier entry.
            Class downloadClass = Class.forName("com.mivaria.operate.support.download.WebkitDownloader");
            Field downloadField = downloadClass.getDeclaredField("sDownloadMemo");
            downloadField.setAccessible(true);
            Map<String, UrlProjection> downloadMap = (Map<String, UrlProjection>) downloadField.get(null);
            if (downloadMap != null) {
                downloadMap.put(url.url(), url);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (new File(url.filepath()).exists() ) {
            DLLToast.show(Res.string("thee_ope_impl_download_toast_success"));
            DownloadActionHandler.installApk(url, false);
        } else {
            DownloadDialog dialog = new DownloadDialog(owner, url);
            dialog.show();
            if(url.status()==8){
                DLLToast.show(Res.string("thee_ope_impl_download_toast_success"));
                DownloadActionHandler.installApk(url, false);
            }
        }

    }
}
