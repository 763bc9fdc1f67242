/*
 * A started service that opens the IM connection through ServiceHelper on each start command and
 * closes it when destroyed. Being sticky, it is restarted after the system kills it, and that
 * start connects again. It cannot be bound.
 */
package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivaria.operate.im.port.model.remote.ServiceHelper;

/**
 * Keeps the IM socket session alive while the game runs.
 */
public class HostService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceHelper.connect(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ServiceHelper.disconnect(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
