package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Delivery side of the IM client. It runs in the app's process, where pushed messages are handed
 * to the listeners on the main thread (see ServiceHelper), so it has nothing to relay itself.
 */
public class DeliverService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this service unbindable.
        return null;
    }
}
