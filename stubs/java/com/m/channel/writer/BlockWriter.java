// Stand-in for an unknown channel library (com.m.channel): plain, called members only. Writes a
// code into an APK (a ZIP file) as {"authCode": code} in the archive comment of its
// end-of-central-directory record, which keeps the archive valid; a file that is no ZIP is refused.
package com.m.channel.writer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class BlockWriter {

    static final int EOCD_SIGNATURE = 0x06054b50;
    static final int EOCD_SIZE = 22;

    public static void write(File apk, String code) throws IOException {
        if (apk == null || !apk.isFile()) {
            throw new IOException("no such file: " + apk);
        }
        byte[] comment = ("{\"authCode\":" + JSONObject.quote(code) + "}").getBytes(StandardCharsets.UTF_8);
        if (comment.length > 0xffff) {
            throw new IOException("code too long");
        }
        try (RandomAccessFile raf = new RandomAccessFile(apk, "rw")) {
            long length = raf.length();
            long eocd = -1;
            long stop = Math.max(0, length - EOCD_SIZE - 0xffff);
            for (long pos = length - EOCD_SIZE; pos >= stop; pos--) {
                raf.seek(pos);
                if (Integer.reverseBytes(raf.readInt()) == EOCD_SIGNATURE) {
                    eocd = pos;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("not a zip archive: " + apk);
            }
            raf.seek(eocd + 20);
            raf.write(comment.length & 0xff);
            raf.write((comment.length >> 8) & 0xff);
            raf.write(comment);
            raf.setLength(eocd + EOCD_SIZE + comment.length);
        }
    }
}
