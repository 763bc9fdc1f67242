/*
 * Package-added listener bound to one APK path, created by InstallReceiverHelper.register. When
 * the added package matches the configured download model's package name, it empties and deletes
 * the vending folder under the main directory. It then deletes the APK, unregisters itself through
 * the helper and reports the install; other packages are ignored.
 */
package com.mivaria.operate.impl.vending.download;

import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLMisc;
import com.mivaria.operate.impl.support.download.AbsInstallReceiver;
import com.mivaria.operate.support.AlContext;

import java.io.File;

class InstallReceiver extends AbsInstallReceiver {
    public String apkPath;

    public InstallReceiver(String apkPath) {
        this.apkPath = apkPath;
    }

    @Override
    public void onPackageAdded(String packageName) {
        VendingAppDownloadModel vendingAppDownloadModel = ImplOpeProvider.getInstance().getConfigModel().vendingApp.downloadModel;
        if (vendingAppDownloadModel != null && packageName.equals(vendingAppDownloadModel.packageName)) {
            DLLMisc.clearDirectory(new File(AlContext.options().mainDir() + File.separator + "vending"));
            new File(AlContext.options().mainDir() + File.separator + "vending").delete();
            // With an empty path the receiver is not unregistered and stays active for later
            // broadcasts.
            if (!TextUtils.isEmpty(apkPath)) {
                new File(apkPath).delete();
                InstallReceiverHelper.unregister();
            }
            ImplEventReport.reportInstallSuccess();
        }
    }
}
