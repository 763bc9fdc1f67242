package com.mivaria.operate.impl.clicker;

/**
 * <p>
 * Whether the last scheme save went through
 */
public class SaveSchemeProvider {
    /**
     * Static, so one flag is shared by the whole process. It is false until something sets it.
     */
    public static boolean forceSave;
}
