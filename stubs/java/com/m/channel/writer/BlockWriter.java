// Stand-in for the channel writer library (com.m.channel.writer.BlockWriter): writes a code into an APK's
// signing block (an ID-value pair before the ZIP central directory, which APK signature v2 leaves uncovered),
// creating the block when the APK has none, and moves the central directory offset in the end record.
package com.m.channel.writer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BlockWriter {
    public static final int CODE_ID = 0x63636f64;
    public static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final int EOCD_SIG = 0x06054b50;

    private BlockWriter() { }

    public static void write(File apk, String code) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            long length = file.length();
            long eocd = findEocd(file, length);
            byte[] eocdBytes = new byte[(int) (length - eocd)];
            file.seek(eocd);
            file.readFully(eocdBytes);
            ByteBuffer end = ByteBuffer.wrap(eocdBytes).order(ByteOrder.LITTLE_ENDIAN);
            long cdSize = end.getInt(12) & 0xffffffffL;
            long cdOffset = end.getInt(16) & 0xffffffffL;

            // the pairs of an existing signing block are kept
            Map<Integer, byte[]> pairs = new LinkedHashMap<>();
            long blockStart = cdOffset;
            if (cdOffset >= 32) {
                byte[] tail = new byte[24];
                file.seek(cdOffset - 24);
                file.readFully(tail);
                ByteBuffer t = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
                byte[] magic = new byte[16];
                t.position(8);
                t.get(magic);
                if (java.util.Arrays.equals(magic, MAGIC)) {
                    long blockSize = t.getLong(0);
                    blockStart = cdOffset - blockSize - 8;
                    byte[] body = new byte[(int) (blockSize - 24)];
                    file.seek(blockStart + 8);
                    file.readFully(body);
                    ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    while (b.remaining() >= 12) {
                        long pairLen = b.getLong();
                        int id = b.getInt();
                        byte[] value = new byte[(int) (pairLen - 4)];
                        b.get(value);
                        pairs.put(id, value);
                    }
                }
            }
            pairs.put(CODE_ID, code.getBytes(StandardCharsets.UTF_8));

            byte[] cd = new byte[(int) cdSize];
            file.seek(cdOffset);
            file.readFully(cd);

            int pairsLen = 0;
            for (byte[] v : pairs.values()) {
                pairsLen += 12 + v.length;
            }
            long blockSize = pairsLen + 8 + 16;
            ByteBuffer block = ByteBuffer.allocate((int) (blockSize + 8)).order(ByteOrder.LITTLE_ENDIAN);
            block.putLong(blockSize);
            for (Map.Entry<Integer, byte[]> e : pairs.entrySet()) {
                block.putLong(4 + e.getValue().length);
                block.putInt(e.getKey());
                block.put(e.getValue());
            }
            block.putLong(blockSize);
            block.put(MAGIC);

            end.putInt(16, (int) (blockStart + block.capacity()));
            file.setLength(blockStart);
            file.seek(blockStart);
            file.write(block.array());
            file.write(cd);
            file.write(eocdBytes);
        }
    }

    private static long findEocd(RandomAccessFile file, long length) throws IOException {
        for (long pos = length - 22; pos >= 0 && pos >= length - 22 - 0xffff; pos--) {
            file.seek(pos);
            if (Integer.reverseBytes(file.readInt()) == EOCD_SIG) {
                return pos;
            }
        }
        throw new IOException("not a zip file: no end of central directory");
    }
}
