/*
 * Keeps at most one package-added receiver in a static field. register creates and registers it
 * once. When the added package matches the vending package, the receiver deletes the vending
 * download folder, reports the install and unregisters itself. vendingPackage reads the package
 * name from the current download model at broadcast time and falls back to a fixed default.
 */
package com.mivaria.operate.action.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.action.ApiVendingDownload;
import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.action.VendingAppDownloadModel;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.io.File;

/**
 * <p>
 * Waits for the vending app's install: then clears the downloaded apk and reports it
 */
public class InstallReceiverHelper {
    public static final String DEFAULT_PACKAGE = "com.ssbq.vending";

    /**
     * Non-null exactly while registered; register and unregister both check it, so repeated calls
     * do nothing.
     */
    public static BroadcastReceiver receiver;

    public static void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                // For a package URI the scheme-specific part is the package name, e.g.
                // "package:a.b" gives "a.b".
                if (data != null && vendingPackage().equals(data.getSchemeSpecificPart())) {
                    // Removes the "vending" folder under the options' main directory.
                    ApiVendingDownload.deleteRecursively(new File(AlContext.options().mainDir() + File.separator + "vending"));
                    EventReport.reportVendingInstalled();
                    // Unregisters after the first match, so later installs of the same package are
                    // not reported again.
                    unregister();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED intents carry a package data URI; without this data scheme the
        // filter would match none of them.
        filter.addDataScheme("package");
        AlLog.v("[INSTALL] register install receiver, %s", receiver.getClass());
        ReceiverCompat.registerReceiver(receiver, filter);
    }

    public static void unregister() {
        if (receiver != null) {
            ReceiverCompat.unregisterReceiver(receiver);
            // Cleared so that a later register builds and registers a new receiver.
            receiver = null;
        }
    }

    public static String vendingPackage() {
        VendingAppDownloadModel model = VendingAppDownload.getCurrentModel();
        // Uses the default when no model is loaded or its package name is null or empty.
        return model != null && !TextUtils.isEmpty(model.packageName) ? model.packageName : DEFAULT_PACKAGE;
    }
}
