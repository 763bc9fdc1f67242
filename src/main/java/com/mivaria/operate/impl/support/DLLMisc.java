package com.mivaria.operate.impl.support;

import java.io.File;

/**
 * <p>
 * File helpers of the implementation
 */
public class DLLMisc {
    /** Deletes the directory's content and the directory. */
    public static void clearDirectory(File dir) {
        // Goes depth-first so each directory is emptied before its own delete. Failed deletes are
        // ignored. A null listing still tries to delete dir itself.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }
}
