package com.mivaria.operate.impl.support.writer;

import com.mivaria.operate.support.AlLog;

import java.io.File;

/**
 * <p>
 * Writes the client code into a downloaded apk (the channel writer's signing block)
 */
public class BlockWriter {
    public static boolean writeBlock(File apk, String code) {
        // Any Throwable, errors included, is logged and turned into false instead of propagating.
        try {
            com.m.channel.writer.BlockWriter.write(apk, code);
            return true;
        } catch (Throwable e) {
            AlLog.e(e, "write block into %s failed: %s", apk, e.getMessage());
            return false;
        }
    }
}
