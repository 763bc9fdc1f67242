/*
 * Sends SDK log lines to logcat and, once appContext has been set, appends them with a timestamp
 * to a text file in the app's private files directory; CrashHandler routes uncaught exceptions
 * through the same path before passing them on.
 */
package com.dralelin.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends SDK log lines to files/aimi_sdk_log.txt of the app (once appContext is set).
 */
public class LogToFileUtil {
    /**
     * Stays null until it is set from outside this class; until then writeLog reaches only logcat.
     */
    public static Context appContext;

    private static final String FILE_NAME = "aimi_sdk_log.txt";

    /**
     * synchronized, so lines from different threads are appended one at a time rather than
     * interleaved in the file.
     */
    public static synchronized void writeLog(String tag, String msg) {
        Log.d(tag, msg);
        if (appContext == null) {
            return;
        }
        // A new SimpleDateFormat is built per call; Locale.US keeps the digits ASCII whatever the
        // device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The true flag opens the file in append mode, so it grows across runs; try-with-resources
        // closes the writer even when a write fails.
        try (FileWriter writer = new FileWriter(new File(appContext.getFilesDir(), FILE_NAME), true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(tag, "writeLog", e);
        }
    }

    /**
     * Writes an uncaught exception to the log, then hands it on to the handler it replaced.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Captured when the handler is constructed, so the earlier default still receives each
         * crash after this one is installed.
         */
        private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            writeLog("MTZXSDK", "crash in " + thread.getName() + ": " + trace);
            // Passing the exception on keeps the behaviour of the previously installed handler
            // after the crash is logged.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
