/*
 * Loads the native library "shook" once, when the class is first used, and declares the native
 * speed-up and hook calls.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.support.AlLog;

/**
 * <p>
 * Native speed-up / hook engine (library "shook")
 */
public class DLLJni {
    public static boolean loaded;

    static {
        try {
            System.loadLibrary("shook");
            // loaded stays false when loading fails. Calling any native method then throws
            // UnsatisfiedLinkError, so callers can check loaded first.
            loaded = true;
        } catch (Throwable e) {
            AlLog.e("[GT] load native speed-up library failed: " + e);
        }
    }

    public static native boolean getCocosLib(String so);

    public static native void setCocosSpeedUpStr(String changeWord, String replaceWord);

    public static native boolean startHook(String so, int engine, long value);

    public static native void initLib();

    public static native void changeSpeed(double speed);
}
