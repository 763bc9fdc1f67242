/*
 * Watches connectivity broadcasts and tells a single static observer when the device's network
 * type name differs from the last one reported. register stores the observer, replacing any
 * earlier one, and registers the receiver on the application context. The receiver compares
 * Device.networkType().name against lastNetworkType and updates it only after notifying. Because
 * lastNetworkType starts null, the first matching broadcast with an observer set always notifies.
 */
package com.mivaria.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivaria.operate.support.Device;

public class NetworkChange {
    private static String lastNetworkType;

    private static NetworkChange.NetStateChangeObserver observer;

    private static boolean registered;

    public static String getLastNetworkType() {
        return lastNetworkType;
    }

    public static NetStateChangeObserver getObserver() {
        return observer;
    }

    public static String setLastNetworkType(String s) {
        lastNetworkType = s;
        return s;
    }

    public static void register(Context context, NetStateChangeObserver observer) {
        NetworkChange.observer = observer;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        registered = true;
    }

    public static void unregister(Context context) {
        try {
            // Unregistering a receiver that was never registered throws, so the flag guards the
            // call and any remaining exception is swallowed.
            if (registered)
                context.getApplicationContext().unregisterReceiver(networkReceiver);
        } catch (Exception exception) {
        }
    }

    public interface NetStateChangeObserver {
        void onNetworkTypeChanged(String networkType);
    }

    private static final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && (NetworkChange.getLastNetworkType() == null || !NetworkChange.getLastNetworkType().equals(Device.networkType().name))
                    && NetworkChange.getObserver() != null) {
                NetworkChange.getObserver().onNetworkTypeChanged(Device.networkType().name);
                NetworkChange.setLastNetworkType(Device.networkType().name);
            }
        }
    };
}
