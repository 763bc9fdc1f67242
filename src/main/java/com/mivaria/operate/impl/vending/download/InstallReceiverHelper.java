/*
 * Holds at most one package-added receiver in a static field and registers or unregisters it
 * against the application context.
 */
package com.mivaria.operate.impl.vending.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.compat.ReceiverCompat;

/**
 * @描述： 安装Application 广播
 */
public class InstallReceiverHelper {
    public static InstallReceiver receiver;

    public static void register(String apkPath) {
        // Only the first register call creates a receiver, so a later call with a different APK
        // path keeps the earlier path until unregister clears the field.
        if (receiver == null) {
            final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // ACTION_PACKAGE_ADDED broadcasts carry package: data URIs, so the filter needs this
            // scheme to match them.
            filter.addDataScheme("package");
            receiver = new InstallReceiver(apkPath);
            AlLog.v("[INSTALL] register install receiver, %s", receiver.getClass());
            ReceiverCompat.registerReceiver(receiver, filter);
        }
    }

    public static void unregister() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            AlLog.v("[INSTALL] unregister install receiver, %s", receiver.getClass());
            receiver = null;
        }
    }

    /**
     * Errors from unregistering, such as a receiver that was never registered, are swallowed;
     * without an application context nothing happens.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        Context context = AlContext.appContext();
        if (context != null) {
            try {
                AlLog.v("unregister receiver: %s", receiver.getClass());
                context.unregisterReceiver(receiver);
            } catch (Throwable ignored) {
            }
        }
    }
}
