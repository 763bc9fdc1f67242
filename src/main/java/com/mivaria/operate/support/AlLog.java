/*
 * Formats every log line as "[pid-tid] Caller.method: message" and writes it to Android's log
 * under one shared tag, always at error priority whichever method is called. init must run first,
 * because it fixes the upper-cased tag and the debuggable flag, and setLevel then reads that flag
 * to pick the threshold for d. The d methods compare against level. The v methods only check
 * debuggable and go through logLong, so long text is split. The e, i and wtf methods write
 * unconditionally.
 */
package com.mivaria.operate.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class AlLog {
    /**
     * Threshold for d, compared with Log.DEBUG (3); it starts at 0, so d logs until setLevel moves
     * it to INFO (4).
     */
    public static int level;
    public static final String LOG_CLASS_NAME = AlLog.class.getName();
    public static String tag;
    public static final int MAX_LOG_LENGTH = 2048;
    public static boolean debuggable;

    public static void setLevel(boolean isDebug){
        // Call after init, since the non-debug branch reads debuggable: a debuggable build gets
        // VERBOSE (2), otherwise INFO (4) silences d.
        if(isDebug)
            level=Log.DEBUG;
        else
            level=debuggable?Log.VERBOSE:Log.INFO;
    }

    public static void d(Object msg) {
        // Passing msg as the argument of "%s" keeps any % inside it from being read as a format
        // specifier.
        if(Log.DEBUG >= level)
        Log.e(tag, formatMessage("%s", String.valueOf(msg)));
    }

    public static boolean debuggable() {
        return debuggable;
    }

    public static void e(Object msg) {
        Log.e(tag, formatMessage("%s", String.valueOf(msg)));
    }

    public static void i(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    public static void init(String tag, String debugSettingKey) {
        // Upper-cases and stores the tag before checking it; debuggable is true when VERBOSE is
        // enabled for that tag on the device or the key equals "debug" in any case.
        debuggable = Log.isLoggable(AlLog.tag = tag.toUpperCase(), Log.VERBOSE) ||
            "debug".equalsIgnoreCase(debugSettingKey);
    }

    public static void v(Object msg) {
        if (debuggable) {
            logLong(formatMessage("%s", String.valueOf(msg)));
        }
    }

    public static void wtf(Throwable t, String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args), t);
    }

    public static void e(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args));
    }

    public static void d(String format, Object... args) {
        if(Log.DEBUG >= level)
            Log.e(tag, formatMessage(format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        Log.e(tag, formatMessage(format, args), t);
    }

    public static void v(String format, Object... args) {
        if (debuggable) {
            logLong(formatMessage(format, args));
        }
    }

    // Splits long messages into chunks of MAX_LOG_LENGTH characters
    public static void logLong(String msg) {
        int strLength = msg.length();
        // Anything under 2048 characters goes out in one call; exactly 2048 falls through but
        // still leaves as one chunk, because the loop's end check is strict.
        if (strLength < MAX_LOG_LENGTH) {
            Log.e(tag, msg);
            return;
        }
        int start = 0;
        // Example: 5000 characters go out as [0,2048), [2048,4096) and [4096,5000); adding the
        // full length on the last chunk ends the loop.
        while (start < strLength) {
            int end = start + MAX_LOG_LENGTH;
            if (strLength > end) {
                String part = msg.substring(start, end);
                Log.e(tag, part);
                start = end;
            } else {
                String part = msg.substring(start);
                Log.e(tag, part);
                start += strLength;
            }
        }
    }

    // Prefixes the message with process id, thread id and the first caller outside this class
    public static String formatMessage(String format, Object... args) {
        // A null args array leaves format untouched, so it is logged as given.
        if (args != null) {
            format = String.format(Locale.US, format, args);
        }

        StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        // Starting at 2 skips formatMessage and the frame that called it; the first later frame
        // outside AlLog then names the caller.
        for (int i = 2; i < stackTrace.length; i++) {
            String clazz = stackTrace[i].getClassName();
            if (!clazz.equals(LOG_CLASS_NAME)) {
                String simpleName = clazz.substring(clazz.lastIndexOf('.') + 1);
                String innerName = simpleName.substring(simpleName.lastIndexOf('$') + 1);
                // A nested Outer$Inner yields "Inner", but an anonymous Outer$1 keeps "Outer$1"
                // because a bare number is digits only; a name without $ is kept whole.
                String clzName = TextUtils.isDigitsOnly(innerName) ? simpleName : innerName;
                caller = clzName + "." + stackTrace[i].getMethodName();
                break;
            }
        }
        return String.format(Locale.US, "[%s-%d] %s: %s",
            AlContext.processId(), Thread.currentThread().getId(), caller,
            format);
    }

}
