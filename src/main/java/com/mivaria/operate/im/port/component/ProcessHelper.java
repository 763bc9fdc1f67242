package com.mivaria.operate.im.port.component;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;

import java.lang.reflect.Method;

/**
 * The full name of the current process (e.g. "com.example.app" or "com.example.app:push").
 */
public class ProcessHelper {

    public static String getCurrentProcessName() {
        String processName = null;
        // From API 28 the public Application.getProcessName is used. Older releases are read
        // through ActivityThread by reflection.
        if (Build.VERSION.SDK_INT >= 28) {
            processName = Application.getProcessName();
        } else {
            // Any reflection failure leaves the name null, so the package name below is used.
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method method = activityThread.getDeclaredMethod("currentProcessName");
                method.setAccessible(true);
                Object name = method.invoke(null);
                if (name instanceof String) {
                    processName = (String) name;
                }
            } catch (Throwable ignored) {
            }
        }
        // A host that names no process runs the app in its main process.
        if (TextUtils.isEmpty(processName) && AlContext.appContext() != null) {
            processName = AlContext.appContext().getPackageName();
        }
        // This is still null when neither a process name nor an app context is available.
        return processName;
    }
}
