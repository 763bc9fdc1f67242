package com.dralelin.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.quicksdk.QuickSdkApplication;

/**
 * Application that forwards each lifecycle step to DralelinSdk after QuickSdkApplication handles
 * it.
 */
public class QUICKProxyApplication2 extends QuickSdkApplication {
    @Override
    public void onCreate() {
        Log.e("MTZXSDK", "YM onCreate===");
        super.onCreate();
        DralelinSdk.getInstance().onAppCreate(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.e("MTZXSDK", "YM attachBaseContext===");
        // The super call runs first so the base context is attached before DralelinSdk loads its
        // config and plugins from it.
        super.attachBaseContext(base);
        DralelinSdk.getInstance().onAppAttachBaseContext(this, base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DralelinSdk.getInstance().onAppConfigurationChanged(this, newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DralelinSdk.getInstance().onTerminate();
    }

}
