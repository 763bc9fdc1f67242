/*
 * Gzip-compresses a byte array in memory.
 */
package com.mivaria.operate.im.port.model.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ReportHelper {

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the gzip trailer; reading earlier would
        // give truncated output.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
