package stubs.im;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.im.internal.Connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the IM node (the chat server the IM client keeps a socket to; plain, nothing of a
 * real one). Listens on 127.0.0.1 on a free port and speaks the client's framing
 * ({@link Connect#readPacket}/{@link Connect#writePacket}): it answers the handshake (opcode 0)
 * with a session (1), heartbeats (4) with heartbeats, restores (3) with the session again, and
 * acks (20) with receipts (21). What it pushes (48), the forced report upload (64) and the group
 * sync (65) it sends when it is told to ({@link #push}, {@link #forceUpload}, {@link #syncGroups}).
 * Every non-empty body it sends is AES-encrypted (ECB, PKCS5) with the client's random id.
 */
public class ImNode {

    private static ImNode shared;

    private final ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger sqnCounter = new AtomicInteger(1000);
    private final AtomicLong messageIds = new AtomicLong(1);
    private final AtomicInteger sessionIds = new AtomicInteger(1);
    /** The sequence numbers the clients acknowledged. */
    public final List<Integer> acks = Collections.synchronizedList(new ArrayList<>());
    /** Number of handshakes answered. */
    public final AtomicInteger handshakes = new AtomicInteger();

    public ImNode() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "im-node");
        t.setDaemon(true);
        t.start();
    }

    /** The one node of this process, started on first use. */
    public static synchronized ImNode shared() {
        if (shared == null) {
            try {
                shared = new ImNode();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return shared;
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        dropAll();
    }

    /** Closes every client connection (the clients see a broken socket). */
    public void dropAll() {
        for (Session s : sessions) {
            s.close();
        }
        sessions.clear();
    }

    /** Sessions that finished the handshake. */
    public List<Session> sessions() {
        List<Session> out = new ArrayList<>();
        for (Session s : sessions) {
            if (s.sessionId != null) out.add(s);
        }
        return out;
    }

    /** Waits until at least {@code count} handshakes were answered. */
    public boolean awaitHandshakes(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (handshakes.get() < count) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    public boolean awaitAck(int sqn, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!acks.contains(sqn)) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Builds a message with the next id. */
    public PBThee.Message message(PBThee.Message.Type type, String from, String to, String body) {
        return PBThee.Message.newBuilder().setId(messageIds.getAndIncrement()).setType(type)
                .setFrom(from).setTo(to).setTime(System.currentTimeMillis())
                .setBody(ByteString.copyFrom(body, StandardCharsets.UTF_8)).build();
    }

    /** Pushes the messages to every connected session; returns the frame's sequence number. */
    public int push(PBThee.Message... messages) {
        PBThee.PushNotify.Builder notify = PBThee.PushNotify.newBuilder();
        for (PBThee.Message m : messages) notify.addMessages(m);
        return sendAll(48, notify.build().toByteArray());
    }

    public int forceUpload() {
        return sendAll(64, new byte[0]);
    }

    public int syncGroups(String... groups) {
        PBThee.SyncGroupNotify.Builder notify = PBThee.SyncGroupNotify.newBuilder();
        for (String g : groups) notify.addGroups(g);
        return sendAll(65, notify.build().toByteArray());
    }

    private int sendAll(int opcode, byte[] plain) {
        int sqn = sqnCounter.incrementAndGet();
        for (Session s : sessions()) {
            s.send(opcode, sqn, plain);
        }
        return sqn;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Session session = new Session(socket);
                sessions.add(session);
                Thread t = new Thread(session::readLoop, "im-node-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static byte[] aes(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }

    /** One client connection. */
    public class Session {
        private final Socket socket;
        private final OutputStream out;
        public volatile String randomId;
        public volatile String sessionId;
        public volatile String uid;
        public volatile String token;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void readLoop() {
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    Connect.Packet p = Connect.readPacket(in);
                    switch (p.opcode) {
                        case 0: {
                            PBThee.HandshakeReq req = PBThee.HandshakeReq.parseFrom(p.body);
                            randomId = req.getRandomId();
                            uid = req.getUid();
                            token = req.getToken();
                            sessionId = "s" + sessionIds.getAndIncrement() + "-" + req.getClientId();
                            PBThee.HandshakeResp resp = PBThee.HandshakeResp.newBuilder()
                                    .setCode(req.getRandomId().length() == 16 ? PBThee.Code.SUCCESS : PBThee.Code.INVALID_PARAM)
                                    .setSessionId(sessionId).build();
                            send(1, p.sqn, resp.toByteArray());
                            handshakes.incrementAndGet();
                            break;
                        }
                        case 3:
                            if (sessionId != null) {
                                send(1, p.sqn, PBThee.HandshakeResp.newBuilder().setCode(PBThee.Code.SUCCESS)
                                        .setSessionId(sessionId).build().toByteArray());
                            }
                            break;
                        case 4:
                            send(4, p.sqn, new byte[0]);
                            break;
                        case 20:
                            acks.add(p.sqn);
                            send(21, p.sqn, new byte[0]);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                close();
                sessions.remove(this);
            }
        }

        synchronized void send(int opcode, int sqn, byte[] plain) {
            try {
                byte[] body = plain.length == 0 || randomId == null ? plain : aes(plain, randomId);
                Connect.writePacket(out, opcode, 0, sqn, body);
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
