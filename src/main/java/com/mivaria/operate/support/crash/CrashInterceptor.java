/*
 * Installs a process-wide uncaught exception handler once; it logs the thread name and the
 * exception, then passes both to the handler it replaced.
 */
package com.mivaria.operate.support.crash;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

/**
 * Logs an uncaught exception of any thread, then hands it on to the handler that was set before.
 */
public class CrashInterceptor implements Thread.UncaughtExceptionHandler {
    private static volatile CrashInterceptor installed;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashInterceptor(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /**
     * Synchronized together with the null check, so repeated calls do not wrap the interceptor
     * around itself.
     */
    public static synchronized void init() {
        if (installed == null) {
            installed = new CrashInterceptor(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        AlLog.e("crash in thread %s: %s", t.getName(), Misc.toString(e));
        // With no earlier handler, the exception is only logged.
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
