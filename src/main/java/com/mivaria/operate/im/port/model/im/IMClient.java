/*
 * Keeps one authenticated connection to a messaging server and turns its packets into callbacks.
 * The constructor fetches a cloud configuration and blocks until it arrives, and that
 * configuration supplies the server address and timing values. createConnection then sends an auth
 * request carrying a per-instance random key and decrypts every non-empty reply with that key.
 * Replies are routed by opcode, acknowledged with opcode 20 and deduplicated by sequence number.
 * The last message id seen for each kind is persisted so offline messages can be pulled after the
 * handshake. Errors mark the client OFFLINE and retry with growing, jittered delays, switching
 * node after three attempts; createConnection and reconnect read config, so queryConfig must have
 * succeeded first, and a non-zero serviceStatus turns both off.
 */
package com.mivaria.operate.im.port.model.im;

import android.util.Base64;

import com.google.protobuf.GeneratedMessageLite;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.component.SimplePref;
import com.mivaria.operate.im.port.model.im.internal.Connect;
import com.mivaria.operate.im.port.model.im.maker.CloudConfigMaker;
import com.mivaria.operate.im.port.model.im.maker.PBAuthMaker;
import com.mivaria.operate.im.port.model.im.maker.SyncMessageMaker;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.security.AES;

import java.io.Closeable;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IM client.
 */
public class IMClient implements Closeable {

    /**
     * The 16 characters come from a 36-symbol alphabet, and their bytes become the AES key used to
     * decrypt every packet body.
     */
    private static final int RANDOM_ID_LENGTH = 16;
    /**
     * The first three reconnects each sleep and are counted; the fourth resets the count and
     * switches node without sleeping.
     */
    private static final int MAX_RECONNECT_COUNT = 3;// number of connection attempts
    private final String clientId;
    private final String uid;
    private final String token;
    private final String appId;          // identify application
    private final String appSecret;      // application secret
    private final String randomId;       // key used to decrypt received packets
    private final Callback callback;     // message callback
    private final MultiPersist persist;  // preferences persistence per application, client and user
    private final MultiPersist globalPersist;
    private IMConfig config;                           // configuration
    /**
     * Read once in the constructor from the persisted "CONFIG_INFO" preference, defaulting to 0
     * when nothing is stored.
     */
    private final int serviceStatus;                   // non-zero disables configuration and connection
    private String sessionId;
    /**
     * Kept in seconds across attempts so each delay grows from the previous, already jittered,
     * value.
     */
    private double reconnectDelay;                     // delay between reconnect
    /**
     * Static, so it is shared by every IMClient instance; only the auth request takes a number
     * from it.
     */
    private static final AtomicInteger seqCounter = new AtomicInteger(0);
    private Connect connection;
    private State state = State.OFFLINE;
    /**
     * Reset to 0 by close, by a successful handshake and when switching node.
     */
    private final AtomicInteger reconnectCount = new AtomicInteger(0);
    /**
     * Holds the last 250 sequence numbers, as strings, for the push, group-sync and report opcodes
     * together.
     */
    private final DuplicateQueue<String> msgDuplicateList = new DuplicateQueue<>(
            MAX_DUPLICATE_SIZE);
    private static final int MAX_DUPLICATE_SIZE = 250;

    /**
     * Blocks until the configuration request finishes, because queryConfig waits on the executor's
     * result; a fresh random key is generated for each instance.
     */
    public IMClient(String appId, String appSecret, String clientId, String uid, String token, Callback callback) {
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;
        this.appId = appId;
        this.appSecret = appSecret;
        this.randomId = generateRandomId();// random string
        this.callback = callback;
        this.persist = MultiPersist.fromParts(appId, clientId, uid);
        this.globalPersist = MultiPersist.install("GLOBAL_PERSIST_KEY");
        this.serviceStatus = persist.getPref("CONFIG_INFO").getIntOrDefault("CONFIG_SERVICE_STATUS_KEY", 0);
        queryConfig();
        IMLogger.info("IMClient，serviceStatus:%d, appId=%s; clientId=%s; uid=%s; token=%s", serviceStatus, appId, clientId, uid, "***");
    }

    public State getState() {
        return this.state;
    }

    @Override
    public void close() {
        IMLogger.info("close connection");
        // Resets the attempt count but leaves state unchanged, so callers still see the last state
        // reported.
        reconnectCount.set(0);
        if (connection != null) {
            connection.removeListener();// cancel listen
            connection.close();
        }
    }

    /**
     * Validates nothing: it tears down any previous connection and empties the duplicate set, so
     * sequence numbers from the old connection cannot suppress packets on the new one.
     */
    private void checkParameters() {
        IMLogger.debug("check parameters");
        IMLogger.debug("client_id=%s; uid=%s; token=%s, app_id=%s; app_secret=%s;", clientId, uid,
                "***", appId, "***");
        IMLogger.debug("(1)whether there is an old connection(Y/N):%s", connection == null ? "N" : "Y");
        if (connection != null) {
            IMLogger.debug("remove listener of connection");
            connection.removeListener();// cancel listen
            IMLogger.debug("close connection");
            connection.close();
        }
        IMLogger.debug("clear mMsgDuplicateList");
        msgDuplicateList.clear();
        IMLogger.debug("over check parameters");
    }

    /**
     * Runs the request on the shared executor and waits for it; any failure is only logged,
     * leaving config and the stored address as they were (config is still null if the first call
     * fails).
     */
    private synchronized void queryConfig() {
        if (serviceStatus != 0) {
            return;
        }

        try {
            IMLogger.info("=============query configuration===============");
            Callable<IMConfig> configCallable = new Callable<IMConfig>() {

                @Override
                public IMConfig call() throws Exception {
                    return CloudConfigMaker.builder().credentials(uid, token).clientId(clientId).appId(appId)
                            .appSecret(appSecret).build().request();
                }
            };
            IMConfig config = AlContext.executor().submit(configCallable).get();
            this.config = config;
            // Picks one node and stores it as the "host:port" string that createConnection later
            // splits.
            ImProvider.setAddress(config.getNodes().select());
            IMLogger.logConfig(config);
            IMLogger.debug("heartbeat_delay=%f report=%s sync_message=%s", config.getHeartbeatDelay(),
                    String.valueOf(config.getReport()), String.valueOf(config.isSyncMessage()));
        } catch (Throwable e) {
            IMLogger.exception(e);
        }
    }

    /**
     * pull offline messages
     */
    private void pullOfflineMessages() {
        // Broadcast ids live in the global store shared by all users, while private and group ids
        // are per app, client and user; notifyMessages writes all of them.
        String broadcastId = globalPersist.getPref("BROADCAST_MSG_INFO")
                .getStringOrDefault("BROADCAST_MSG_ID_KEY", null);
        String privateId = persist.getPref("PRIVATE_MSG_INFO")
                .getStringOrDefault("PRIVATE_MSG_ID_KEY", null);
        // Keys are group ids and values the last message id seen in that group; values are
        // converted to strings for the sync request.
        Map<String, ?> groupMap = persist.getPref("GROUP_MSG_INFO").getAll();
        List<Map.Entry<String, String>> groupList = new LinkedList<>();
        for (Map.Entry<String, ?> entry : groupMap.entrySet()) {
            groupList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), String.valueOf(entry.getValue())));
        }

        AlLog.v("privateId: %s,broadcastId != %s, groupList.size: %s",
                privateId, broadcastId, groupList.size());
        // With no stored ids at all, nothing is pulled.
        if (privateId != null || broadcastId != null || !groupList.isEmpty()) {
            IMLogger.info("pull offline messages");
            // Groups go in batches of ten: the first call also carries the private and broadcast
            // ids, and later calls carry groups only. With 25 groups the batches are 0–10, then
            // sublistCount = 2 gives 10–20 and 20–25.
            if (groupList.size() <= 10) {
                IMLogger.debug("pull offline messages of private:%s, broadcast :%s, group:%d个", privateId, broadcastId,
                        groupList.size());
                syncMessages(privateId, broadcastId, groupList);
            } else {
                IMLogger.debug("pull offline messages of private:%s, broadcast:%s, group:%d个", privateId, broadcastId,
                        10);
                syncMessages(privateId, broadcastId, groupList.subList(0, 10));
                int groupSize = groupList.size();
                int sublistCount = groupSize / 10;
                for (int i = 1; i <= sublistCount; i++) {
                    int begin = 10 * i;
                    int end = Math.min(begin + 10, groupList.size());
                    IMLogger.debug("pull offline messages of group:%d个", end - begin);
                    syncMessages(null, null, groupList.subList(begin, end));
                }
            }
        }

    }

    private void reconnect() {
        if (serviceStatus != 0) {
            return;
        }

        // An expired configuration is fetched again first; the attempt is then counted and
        // delayed like any other.
        if (CloudConfigMaker.isExpired(config)) {
            IMLogger.info("overdue configuration ，reload configuration");
            queryConfig();//超时，重新获取配置
        }
        // The count is checked after any configuration reload, so an expired configuration does
        // not reset the attempt sequence.
        if (reconnectCount.get() < MAX_RECONNECT_COUNT) {
            IMLogger.debug("reconnect, count=%s", reconnectCount.get() + 1);
            // Example with initial 1, multiplier 2, max 30 and jitter 0.1: the first attempt gives
            // min(2, 30) = 2, scaled by a factor in [0.9, 1.1), so about 1.8–2.2 seconds; the
            // second attempt starts from that value and reaches about 4.
            if (reconnectCount.get() == 0) {
                reconnectDelay = config.getInitialReconnectDelay();
            }
            reconnectDelay = Math.min(reconnectDelay * config.getReconnectMultiplier(), config.getMaxReconnectDelay());// computation delay
            reconnectDelay = reconnectDelay * (1 + config.getReconnectJitter() *
                    (Math.random() * 2 - 1));// add random variable
            try {
                // Sleeps on whichever thread called reconnect, and the cast truncates, so 1.9
                // seconds sleeps 1; an interruption is logged and the attempt still goes ahead.
                TimeUnit.SECONDS.sleep((long) reconnectDelay);
            } catch (Throwable e) {
                IMLogger.exception(e);
            }
            reconnectCount.incrementAndGet();
        } else {
            IMLogger.info("number of connection attempts: %d，switch node", MAX_RECONNECT_COUNT);
            reconnectCount.set(0);
            switchNode();
        }
        // Both branches end here, so each call makes exactly one new connection attempt.
        createConnection();// re-link
    }

    /**
     * Sends opcode 3 with sequence 0 and an empty body; the session id was handed to the
     * connection during the handshake. Does nothing before the first createConnection.
     */
    public void restoreSession() {
        if (connection != null) {
            IMLogger.debug("restore; sessionId=%s", sessionId);
            connection.send(3, 0, 0, new byte[0]);
        }
    }

    public void createConnection() {
        if (serviceStatus != 0) {
            return;
        }

        checkParameters();
        IMLogger.info("create connection");
        // Expects "host:port"; an address without a colon or with a non-numeric port throws here
        // before any connection exists.
        String host = ImProvider.getAddress().split(":")[0];
        int port = Integer.parseInt(ImProvider.getAddress().split(":")[1]);
        // The heartbeat delay is in seconds and is turned into milliseconds, so 30.0 becomes
        // 30000.
        long timeout = (long) (config.getHeartbeatDelay() * 1000);
        connection = new Connect(host, port, timeout);
        connection.setListener(new Connect.Listener() {

            @Override
            public void onConnected() {
                IMLogger.info("connection connected");
                PBAuthMaker maker = new PBAuthMaker(appId, clientId, uid, token, randomId);
                GeneratedMessageLite req = maker.build();
                connection.send(0, 0, seqCounter.getAndIncrement(),
                        req.toByteArray());
            }

            @Override
            public void onPacket(byte opcode, int flags, int sqn, byte[] body) {
                // heartbeat packets carry nothing to handle
                if (opcode == 4) {
                    return;
                }
                IMLogger.info("receive packet");
                // An empty body stays an empty array, which protobuf parses as a message with
                // default values; a body that fails to decrypt is dropped without any
                // acknowledgement.
                byte[] protobuf = new byte[0];
                if (body.length > 0) {
                    try {
                        protobuf = AES.decrypt(body, randomId.getBytes());
                    } catch (Throwable e) {
                        IMLogger.error("packet decrypt error=%s", new String(Base64.encode(body, 0)));
                        IMLogger.exception(e);
                        return;
                    }
                }
                switch (opcode) {
                    case 1: {
                        IMLogger.info("receive message of auth_response; opcode=%d; seqId=%d",
                                opcode, sqn);
                        try {
                            // Order matters: the session is stored and state set ONLINE first,
                            // stale groups are pruned so only current groups are synced, and the
                            // offline pull then blocks this callback until every batch is done.
                            PBThee.HandshakeResp resp = PBThee.HandshakeResp.parseFrom(protobuf);
                            sessionId = resp.getSessionId();
                            IMLogger.info("authorize access; code=%s; session_id=%s, ",
                                    resp.getCode(), resp.getSessionId());
                            handleHandshake(resp);
                            cleanGroupMessages(resp.getGroupsList());
                            if (config.isSyncMessage()) {
                                IMLogger.info("sync offline message");
                                pullOfflineMessages();
                            }
                        } catch (Throwable e) {
                            IMLogger.error("protobuf parse error=%s",
                                    new String(Base64.encode(body, 0)));
                        }
                        break;
                    }
                    case 65: {
                        IMLogger.info("receive message of sync_group_message; opcode=%d; seqId= %d",
                                opcode, sqn);
                        // A sequence number already seen is skipped along with its
                        // acknowledgement. Because the number is recorded before parsing, a packet
                        // that fails to parse is also ignored if it arrives again.
                        if (!msgDuplicateList.checkAndAdd(String.valueOf(sqn))) {
                            //send sync_group_message_ack
                            try {
                                PBThee.SyncGroupNotify message = PBThee.SyncGroupNotify.parseFrom(protobuf);
                                List<String> groups = message.getGroupsList();
                                cleanGroupMessages(groups);
                                connection.send(20, 0, sqn,
                                        new byte[0]);
                            } catch (Throwable e) {
                                IMLogger.exception(e);
                            }
                        }
                        break;
                    }
                    case 64: {
                        IMLogger.info("receive message of force_upload_report; opcode=%d; seqId=%d",
                                opcode, sqn);
                        if (!msgDuplicateList.checkAndAdd(String.valueOf(sqn))) {
                            // The report upload runs before the acknowledgement is sent.
                            IMLogger.uploadReport();
                            //send force_upload_report_ack
                            connection.send(20, 0, sqn,
                                    new byte[0]);
                        }
                        break;
                    }
                    case 48: {
                        IMLogger.debug("receive message of push; opcode=%d; seqId=%d", opcode, sqn);
                        if (!msgDuplicateList.checkAndAdd(String.valueOf(sqn))) {
                            try {
                                PBThee.PushNotify notify = PBThee.PushNotify.parseFrom(protobuf);
                                // Messages go to the callback, and their ids are persisted, before
                                // the acknowledgement; they are flagged as online messages.
                                notifyMessages(notify.getMessagesList(), false);
                                IMLogger.info("send message of receipt_request_message; opcode=%d" +
                                        "; seqId=%d", opcode, sqn);
                                connection.send(20, 0, sqn,
                                        new byte[0]);
                            } catch (Throwable e) {
                                IMLogger.exception(e);
                            }
                        }
                        break;
                    }
                    case 21: {
                        IMLogger.info("receive message of receipt_response; opcode=%d; seqId= %d",
                                opcode, sqn);
                        // Removing the number lets the same sequence number be accepted again
                        // later.
                        msgDuplicateList.remove(String.valueOf(sqn));
                        break;
                    }
                    default: {
                        IMLogger.error("unknown type of packet=%d, base64=%s", opcode,
                                new String(Base64.encode(body, 0)));
                        break;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // The state goes OFFLINE before reconnect, and reconnect then runs and sleeps on
                // this callback's thread.
                e.printStackTrace();
                IMLogger.error("disconnect connection");
                IMLogger.exception(e);
                setState(State.OFFLINE);
                reconnect();
            }
        });

        connection.connect();
    }

    /**
     * Saves the id of each message as the new cursor for its kind: type 1 private, type 2 per
     * group keyed by the recipient, type 3 broadcast in the global store. Ids are stored before
     * the callback runs. A message that throws is logged and skipped, and the callback runs even
     * with an empty list.
     */
    private void notifyMessages(List<PBThee.Message> messageList, boolean isOffline) {
        ArrayList<NotifyModel> list = new ArrayList<>();
        for (PBThee.Message e : messageList) {
            IMLogger.logMessage(e, isOffline);
            try {
                long id = e.getId();
                int type = e.getType().getNumber();
                AlLog.v("[IMM] notify message, id: %s, type: %s", id, type);
                if (type == 1) {
                    persist.getPref("PRIVATE_MSG_INFO")
                            .putString("PRIVATE_MSG_ID_KEY", String.valueOf(id));
                } else if (type == 2) {
                    persist.getPref("GROUP_MSG_INFO")
                            .putString(e.getTo(), String.valueOf(id));
                } else if (type == 3) {
                    globalPersist.getPref("BROADCAST_MSG_INFO")
                            .putString("BROADCAST_MSG_ID_KEY", String.valueOf(id));
                }
                IMLogger.debug("notify message, id: %s, type: %s, from:%s, isOffline: %s", id, type,
                        e.getFrom(),  isOffline);
                NotifyModel model = new NotifyModel();
                model.setId(id);
                model.setType(type);
                model.setFrom(e.getFrom());
                model.setTo(e.getTo());
                model.setTime(e.getTime());
                model.setBody(e.getBody().toByteArray());
                list.add(model);
            } catch (Throwable e1) {
                IMLogger.error("protobuf parse error=%s", new String(Base64.encode(e.toByteArray(), 0)));
                IMLogger.exception(e1);
            }
        }
        callback.onMessages(list);
    }

    private void switchNode() {
        ImProvider.setAddress(config.getNodes().select());
    }

    /**
     * Resetting the count means the next failure starts backoff again from the initial delay.
     */
    private void handleHandshake(PBThee.HandshakeResp resp) {
        reconnectCount.set(0);
        setState(State.ONLINE);
        ImProvider.setSessionId(resp.getSessionId());
        connection.setSessionId(resp.getSessionId());
    }

    /**
     * Listeners are told only about real transitions; setting the same state twice fires nothing.
     */
    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
            callback.onStateChanged(state);
        }
    }

    /**
     * Removes stored group cursors whose key is not in the server's list, so an empty list clears
     * every group cursor.
     */
    private void cleanGroupMessages(List<String> groups) {
        SimplePref pref = persist.getPref("GROUP_MSG_INFO");
        Map<String, ?> oldGroups = pref.getAll();
        for (Map.Entry<String, ?> entry : oldGroups.entrySet()) {
            boolean isHave = false;
            for (String group : groups) {
                if (group.equals(entry.getKey())) {
                    isHave = true;
                }
            }
            if (!isHave) {
                pref.remove(entry.getKey());
            }
        }
    }

    /**
     * Pages until the server reports nothing more. Each round blocks on the executor and lets
     * notifyMessages advance the stored cursors, then re-reads them. The next request carries only
     * the kinds flagged as having more. Group cursors are rebuilt from the keys of the original
     * groups list, and any group with no stored value is dropped. Any exception ends the loop.
     */
    private void syncMessages(String privateId, String broadcastId, List<Map.Entry<String, String>> groups) {
        SyncMessageMaker maker = SyncMessageMaker.builder().credentials(uid, token).appId(appId).appSecret(appSecret)
                .clientId(clientId).privateId(privateId).broadcastId(broadcastId).groups(groups).build();
        while (true) {
            try {
                SyncMessageMaker.SyncMessageData data = AlContext.executor().submit(maker).get();
                notifyMessages(data.messages, true);
                String broadcastInfo = globalPersist.getPref("BROADCAST_MSG_INFO").
                        getStringOrDefault("BROADCAST_MSG_ID_KEY", null);
                String privateInfo = persist.getPref("PRIVATE_MSG_INFO")
                        .getStringOrDefault("PRIVATE_MSG_ID_KEY", null);
                SimplePref prefGroup = persist.getPref("GROUP_MSG_INFO");
                //prepare
                List<Map.Entry<String, String>> list = new LinkedList<>();
                for (Map.Entry<String, String> entry : groups) {
                    String value = prefGroup.getStringOrDefault(entry.getKey(), null);
                    if (value != null) {
                        list.add(new AbstractMap.SimpleEntry<>(entry.getKey(), value));
                    }
                }
                privateId = data.morePrivate ? privateInfo : null;
                broadcastId = data.moreBroadcast ? broadcastInfo : null;
                List<Map.Entry<String, String>> nextGroups = data.moreGroup ? list : null;
                if (!data.morePrivate && !data.moreBroadcast && !data.moreGroup) {
                    return;
                }
                maker = SyncMessageMaker.builder().credentials(uid, token).appId(appId).appSecret(appSecret)
                        .clientId(clientId).privateId(privateId).broadcastId(broadcastId).groups(nextGroups).build();
            } catch (Throwable e) {
                IMLogger.exception(e);
                return;
            }
        }
    }

    /**
     * A bounded first-in, first-out record of seen items: the set answers lookups and the list
     * keeps insertion order for eviction.
     */
    public static class DuplicateQueue<T> {

        private final LinkedList<T> list = new LinkedList<>();
        private final HashSet<T> set = new HashSet<>();
        private final int capacity;

        public DuplicateQueue(int capacity) {
            this.capacity = capacity;
        }

        public synchronized boolean checkAndAdd(T item) {
            // Eviction runs before the lookup, so at capacity the oldest entry is dropped even
            // when the new item turns out to be a duplicate. For example, with capacity 250 the
            // 251st distinct item first evicts the first.
            while (list.size() >= capacity) {
                evictOldest();
            }

            if (set.contains(item)) {
                return true;
            } else {
                list.add(item);
                set.add(item);
                return false;
            }
        }

        public synchronized int size() {
            return list.size();
        }

        /**
         * Needs a non-empty list, so the capacity must be at least 1 or checkAndAdd would remove
         * from an empty list.
         */
        private synchronized void evictOldest() {
            T discarded = list.removeFirst();
            set.remove(discarded);
        }

        /**
         * Removing from the list means a linear scan; the set removal is constant time.
         */
        public synchronized void remove(T item) {
            list.remove(item);
            set.remove(item);
        }

        public synchronized void clear() {
            list.clear();
            set.clear();
        }
    }

    /**
     * Draws 16 characters uniformly from digits and upper-case letters using SecureRandom.
     */
    private static String generateRandomId() {
        char[] allChars = new char[]
                {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
                        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                        'U', 'V', 'W', 'X', 'Y', 'Z'
                };
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = allChars.length; i < RANDOM_ID_LENGTH; ++i) {
            sb.append(allChars[random.nextInt(n)]);
        }
        return sb.toString();
    }


    /**
     * message callback
     */
    public interface Callback {

        /**
         * Called only when the state actually changes, from setState.
         */
        void onStateChanged(State state);

        /**
         * Receives one list per push packet or sync page, in arrival order; the list may be empty.
         */
        void onMessages(ArrayList<NotifyModel> list);

    }

}
