package com.dralelin.sdk.platform;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Application events for a channel plugin of type 3 (created with its no-argument constructor).
 */
public interface AimiIApplicationListener {
    void onApplicationAttachBaseContext(Context base);

    void onApplicationCreate(Application application);

    void onApplicationConfigurationChanged(Configuration newConfig);

    /**
     * Android runs Application.onTerminate only in emulated processes, so cleanup placed here may
     * never run.
     */
    void onTerminate();
}
