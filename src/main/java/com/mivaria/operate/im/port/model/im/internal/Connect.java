/*
 * Frames IM traffic over one TCP socket. connect starts a daemon reader thread that opens the
 * socket, starts the heartbeat, calls onConnected, then loops on readPacket and hands each frame
 * to the listener. A failure on that thread (refused connect, read timeout, end of stream, bad
 * frame) ends in close, plus one onError unless close had already been called. Outgoing frames go
 * through the synchronized send, which callers and the heartbeat executor share. close shares the
 * closed flag, output stream and heartbeat executor under this object's lock, so a close at any
 * point stops the heartbeat and a later send only logs and drops its frame.
 */
package com.mivaria.operate.im.port.model.im.internal;

import com.mivaria.operate.im.port.model.im.IMLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One TCP connection to an IM node, with its own reader thread and heartbeat.
 * <p>
 * Frame (big-endian): {@code int32 length, u8 opcode, u8 flags, int32 sqn, body[length - 6]}.
 * A heartbeat (opcode 4, empty body) goes out every {@code timeoutMs}; a connection that stays
 * silent for twice that long counts as broken.
 */
public class Connect {

    public static final int OPCODE_HEARTBEAT = 4;
    /** opcode, flags and sqn */
    public static final int HEADER_LENGTH = 6;
    /**
     * Checked before the body buffer is allocated, so a corrupt length field cannot make
     * readPacket allocate an array larger than 8 MiB.
     */
    public static final int MAX_FRAME_LENGTH = 8 * 1024 * 1024;

    public interface Listener {
        void onConnected();

        void onPacket(byte opcode, int flags, int sqn, byte[] body);

        void onError(Exception e);
    }

    /** One frame as read from a stream. */
    public static class Packet {
        public final byte opcode;
        public final int flags;
        public final int sqn;
        public final byte[] body;

        public Packet(byte opcode, int flags, int sqn, byte[] body) {
            this.opcode = opcode;
            this.flags = flags;
            this.sqn = sqn;
            this.body = body;
        }
    }

    /**
     * The length field counts the six header bytes plus the body: a 10-byte body goes out with
     * length 16, 20 bytes on the wire. A null body is sent as an empty one.
     */
    public static void writePacket(OutputStream out, int opcode, int flags, int sqn, byte[] body) throws IOException {
        byte[] data = body == null ? new byte[0] : body;
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(HEADER_LENGTH + data.length);
        dos.writeByte(opcode);
        dos.writeByte(flags);
        dos.writeInt(sqn);
        dos.write(data);
        dos.flush();
    }

    /** Reads one frame; throws EOFException at the end of the stream. */
    public static Packet readPacket(InputStream in) throws IOException {
        // DataInputStream adds no buffering, so bytes past this frame stay in the stream for the
        // next call.
        DataInputStream dis = new DataInputStream(in);
        int length = dis.readInt();
        // A length below 6 cannot hold the header. In run, this IOException ends the connection
        // like any other read error.
        if (length < HEADER_LENGTH || length > MAX_FRAME_LENGTH) {
            throw new IOException("bad frame length: " + length);
        }
        byte opcode = dis.readByte();
        // Flags come back as 0..255, while the opcode stays a signed byte, so opcodes above 127
        // read as negative.
        int flags = dis.readUnsignedByte();
        int sqn = dis.readInt();
        byte[] body = new byte[length - HEADER_LENGTH];
        dis.readFully(body);
        return new Packet(opcode, flags, sqn, body);
    }

    private final String host;
    private final int port;
    private final long timeoutMs;
    private volatile Listener listener;
    private volatile boolean closed;
    private volatile Socket socket;
    private OutputStream output;
    private ScheduledExecutorService heartbeat;
    private String sessionId;

    public Connect(String host, int port, long timeoutMs) {
        this.host = host;
        this.port = port;
        // A timeout of zero or less falls back to 30 s: a 30 s connect timeout and heartbeat
        // period, and a 60 s read timeout.
        this.timeoutMs = timeoutMs > 0 ? timeoutMs : 30000;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        IMLogger.debug("connection %s:%d in session %s", host, port, sessionId);
    }

    /** Connects on the connection's own thread and then reads frames until it is closed. */
    public void connect() {
        Thread reader = new Thread(this::run, "im-connect-" + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    private void run() {
        try {
            Socket s = new Socket();
            // Published before the blocking connect, so a close during the connect closes this
            // socket and aborts it.
            socket = s;
            s.connect(new InetSocketAddress(host, port), (int) timeoutMs);
            // With no frame for twice the heartbeat period, the read throws
            // SocketTimeoutException, which the catch treats as a broken connection.
            s.setSoTimeout((int) (timeoutMs * 2));
            // Checked under the lock that close takes. If close ran during the connect, the socket
            // is closed here, no heartbeat starts, and no onError follows.
            synchronized (this) {
                if (closed) {
                    s.close();
                    return;
                }
                output = s.getOutputStream();
                heartbeat = Executors.newSingleThreadScheduledExecutor();
                // The first heartbeat goes out one period after connecting, then one period after
                // each previous one ends. A failed write is only logged and left for the reader to
                // notice.
                heartbeat.scheduleWithFixedDelay(() -> send(OPCODE_HEARTBEAT, 0, 0, new byte[0]),
                        timeoutMs, timeoutMs, TimeUnit.MILLISECONDS);
            }
            // Read once into a local so a concurrent removeListener cannot null it between the
            // check and the call. The loop does the same.
            Listener l = listener;
            if (l != null) {
                l.onConnected();
            }
            InputStream in = s.getInputStream();
            while (!closed) {
                Packet packet = readPacket(in);
                l = listener;
                if (l != null) {
                    l.onPacket(packet.opcode, packet.flags, packet.sqn, packet.body);
                }
            }
        } catch (Exception e) {
            // Read before close() sets closed, so only failures not caused by an earlier close
            // reach onError.
            boolean wasClosed = closed;
            close();
            Listener l = listener;
            if (!wasClosed && l != null) {
                l.onError(e instanceof EOFException ? new IOException("connection closed by the node", e) : e);
            }
        }
    }

    /**
     * Synchronized so frames from callers and the heartbeat never interleave on the stream, and
     * close cannot null output mid-write.
     */
    public synchronized void send(int opcode, int flags, int sqn, byte[] body) {
        if (closed || output == null) {
            IMLogger.debug("not connected, packet %d dropped", opcode);
            return;
        }
        try {
            writePacket(output, opcode, flags, sqn, body);
        } catch (IOException e) {
            // the reader thread sees the broken socket and reports it
            IMLogger.exception(e);
        }
    }

    public void close() {
        ScheduledExecutorService hb;
        synchronized (this) {
            closed = true;
            hb = heartbeat;
            heartbeat = null;
            output = null;
        }
        if (hb != null) {
            hb.shutdownNow();
        }
        Socket s = socket;
        if (s != null) {
            try {
                // Closing the socket makes the reader's blocked read throw. The reader then ends
                // without an onError because closed is already set.
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
