/*
 * Null-guarded wrappers around Context calls that ping a content provider, start or stop services,
 * send broadcasts and manage receivers. Each wrapper returns silently when a required argument is
 * null. Every wrapper except registerReceiver catches any Throwable from the platform call and
 * logs it through IMLogger, so callers get no signal that the call failed.
 */
package com.mivaria.operate.im.port.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.compat.ReceiverCompat;

public class ServiceLauncher {

    public static void startProvider(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        try {
            // The result is ignored; calling into the provider is enough to make the system bring
            // up its hosting process.
            context.getContentResolver().call(uri, "", "", null);
        } catch (Throwable tr) {
            IMLogger.error(tr, "start provider exception: %s", uri.toString());
        }
    }

    public static void startService(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            context.startService(intent);
        } catch (Throwable tr) {
            IMLogger.error(tr, "start server exception: %s", intent.getAction());
        }
    }

    public static void stopService(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            context.stopService(intent);
        } catch (Throwable tr) {
            IMLogger.error(tr, "stop service exception: %s", intent.getAction());
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            // The action and extras are logged before sending, so the entry appears even when
            // sending then fails.
            AlLog.v("send broadcast, action: %s, bundle: %s", intent.getAction(), Misc.toString(intent.getExtras()));
            context.sendBroadcast(intent);
        } catch (Throwable tr) {
            IMLogger.error(tr, "start server exception: %s", intent.getAction());
        }
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null || filter == null) {
            return;
        }
        // The context is only null-checked and is not passed on, and exceptions raised during
        // registration are not caught here.
        ReceiverCompat.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which ends up caught and logged here.
            context.unregisterReceiver(receiver);
        } catch (Throwable tr) {
            IMLogger.error(tr, "unregister receiver exception: %s", receiver.getClass().getName());
        }
    }
}
