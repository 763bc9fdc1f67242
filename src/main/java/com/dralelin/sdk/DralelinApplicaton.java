/*
 * Application subclass that passes its lifecycle callbacks on to the DralelinSdk singleton, each
 * after the superclass has handled it. It also holds helpers that decide whether the current
 * process is the app's main process by matching its pid among the running processes.
 */
package com.dralelin.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

public class DralelinApplicaton extends QUICKProxyApplication {
    public static DralelinApplicaton mlt;

    public static DralelinApplicaton getInstance() {
        return mlt;
    }

    public void onCreate() {
        super.onCreate();
        DralelinSdk.getInstance().onAppCreate(this);
    }

    public void onTerminate() {
        super.onTerminate();
        DralelinSdk.getInstance().onTerminate();
    }

    /**
     * Android calls this before onCreate, so the SDK receives the base context before onAppCreate.
     */
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        DralelinSdk.getInstance().onAppAttachBaseContext(this, base);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DralelinSdk.getInstance().onAppConfigurationChanged(this, newConfig);
    }

    private boolean isMainProcess(Context context) {
        try {
            // Any exception is treated as the main process.
            return context.getPackageName().equals(getCurrentProcessName(context));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private String getCurrentProcessName(Context appContext) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) appContext.getSystemService("activity");
        // The last entry whose pid matches supplies the name; with no match the initial value is
        // returned.
        for (ActivityManager.RunningAppProcessInfo process : manager
                .getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }
}
