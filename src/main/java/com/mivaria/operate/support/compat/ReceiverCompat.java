package com.mivaria.operate.support.compat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

/**
 * Broadcast receivers of this app on the app context: registered not exported where the system
 * asks for it (API 33+), unregistered safely, and notified with broadcasts kept inside the app.
 */
public class ReceiverCompat {

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = AlContext.appContext();
        // With no app context or no receiver, nothing is registered.
        if (context == null || receiver == null) return;
        // From API 33 the export flag can be given. Not exported keeps broadcasts from other apps
        // away from this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** A receiver that is null or not registered (any more) is ignored. */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        Context context = AlContext.appContext();
        if (context == null || receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            AlLog.v("receiver not registered: %s", receiver);
        }
    }

    /** Sends the intent to this app's receivers only. */
    public static void notifyReceiver(Activity activity, Intent intent) {
        // An activity is used when given. Otherwise the app context is used.
        Context context = activity != null ? activity : AlContext.appContext();
        if (context == null) return;
        // The caller's intent is changed in place. The package limits delivery to this app's
        // receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
