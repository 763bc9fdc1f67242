/*
 * Robolectric tests of the IM client against a shared stub node, ImNode, and the stub operate
 * server. ImTestSupport resets state before and after each test, and startWithIm starts the SDK
 * with IM running. The tests then push messages from the node, await its acks, force receipt
 * uploads, fail server routes, or log out and destroy. They check listener delivery, stored and
 * uploaded receipts, session ids, handshake counts and the stopped host service. Tests that
 * reroute the server put all routes back in finally blocks.
 */
package com.mivaria.operate.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.provider.OperateProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.im.ImNode;
import stubs.operate.ImRoutes;
import stubs.operate.OperateServer;

/**
 * The IM client from the SDK's start: session, pushes, reports, user switch and shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantMessageTest {

    /**
     * One node instance shared by the tests; the logout test reads the handshake count first
     * rather than assuming it is zero.
     */
    private final ImNode node = ImNode.shared();
    /**
     * A copy-on-write list, so pushes delivered off the test thread can be added while the test
     * reads.
     */
    private final List<PushResult> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ImTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset();
    }

    @Test
    public void initConnectsToTheNodeAndHandshakes() throws Exception {
        ImTestSupport.startWithIm();

        // The first session is the one this start opened, and its id must match the provider's.
        ImNode.Session session = node.sessions().get(0);
        assertEquals(session.sessionId, ImProvider.getSessionId());
        // The handshake's random id is 16 characters long, and the token starts with "imt-".
        assertEquals(16, session.randomId.length());
        assertTrue(session.token.startsWith("imt-"));
    }

    @Test
    public void aPushReachesTheListenersAndIsAcked() throws Exception {
        ImTestSupport.startWithIm();
        // received::addAll collects every batch passed to the listener.
        OperateProvider.getInstance().getInstantMessage().addMessageListener(received::addAll);

        // push returns the sequence number that the client is expected to ack.
        int sqn = node.push(node.message(PBThee.Message.Type.BROADCAST, "sys", "", "{\"text\":\"开服活动\"}"));

        // The ack must come within 5 s; listener delivery is awaited separately, since it can come
        // after the ack.
        assertTrue(node.awaitAck(sqn, 5000));
        AccountTestSupport.await(() -> !received.isEmpty());
        assertEquals(PushResult.PushType.BROADCAST, received.get(0).getType());
        assertEquals("{\"text\":\"开服活动\"}", received.get(0).getBodyJson());
    }

    @Test
    public void receiptsAreStoredAndUploadedWhenTheNodeAsks() throws Exception {
        ImTestSupport.startWithIm();
        OperateServer server = AccountTestSupport.server();
        // Clears events recorded by earlier tests, so index 0 below is this test's receipt.
        ImRoutes.events(server).clear();
        PBThee.Message message = node.message(PBThee.Message.Type.GROUP, "u9", "g1", "{}");
        // the report settings (receipts on) are fetched after the connector config
        AccountTestSupport.await(() -> ReportInstance.getInstance().getConfig().isReceiptEnabled());

        // The receipt for the pushed GROUP message is stored; forceUpload asks the client to
        // upload and returns the sequence number of that request.
        assertTrue(node.awaitAck(node.push(message), 5000));
        int upload = node.forceUpload();

        assertTrue(node.awaitAck(upload, 5000));
        // The uploaded event is a RECEIPT for this message id, addressed to group g1.
        AccountTestSupport.await(() -> !ImRoutes.events(server).isEmpty());
        PBThee.Event event = ImRoutes.events(server).get(0);
        assertEquals(PBThee.Event.Kind.RECEIPT, event.getKind());
        assertEquals(message.getId(), event.getMessageId());
        assertEquals("g1", event.getTo());
    }

    @Test
    public void receiptsStayStoredWhenTheUploadFails() throws Exception {
        ImTestSupport.startWithIm();
        OperateServer server = AccountTestSupport.server();
        AccountTestSupport.await(() -> ReportInstance.getInstance().getConfig().isReceiptEnabled());
        // The report route answers 500, so the upload fails.
        server.route("im-report", call -> OperateServer.Reply.status(500));
        try {
            assertTrue(node.awaitAck(node.push(node.message(PBThee.Message.Type.GROUP, "u9", "g1", "{}")), 5000));
            assertTrue(node.awaitAck(node.forceUpload(), 5000));
            AccountTestSupport.await(() -> !server.calls("im-report").isEmpty());
            // the report thread has finished the upload once this runs
            CountDownLatch done = new CountDownLatch(1);
            // The latch task is queued after the upload on the report executor, so this relies on
            // that executor running tasks in order.
            ReportInstance.getInstance().execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));

            // query(0, -1) reads the stored receipts; exactly one is still there after the failed
            // upload.
            assertEquals(1, DBManager.getInstance().getReceiptManager().query(0, -1).size());
        } finally {
            server.registerAll();
        }
    }

    @Test
    public void anExpiredConfigIsRefetchedOncePerDelayedAttempt() throws Exception {
        OperateServer server = AccountTestSupport.server();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        int refusing;
        // Binding to port 0 yields a free port; closing it right away leaves a port that refuses
        // connections.
        try (ServerSocket closed = new ServerSocket(0, 1, local)) {
            refusing = closed.getLocalPort();
        }
        // an expired config (1 s between attempts) naming a node that refuses; fetching it again fails
        byte[] config = PBThee.Result.newBuilder().setCode(PBThee.Code.SUCCESS).setData(PBThee.ConnectorNodeResp.newBuilder()
                .setConfig(ImRoutes.imConfig(server).build().toBuilder().setExpireTime(1)
                        .setReconnectMultiplier(1).setMaxReconnectDelay(1).setReconnectJitter(0))
                .addNodes(PBThee.Node.newBuilder().setHost("127.0.0.1").setPort(refusing))
                .build().toByteString()).build().toByteArray();
        // Only the first im-config call gets the config; every later call gets 500.
        server.route("im-config", call -> server.calls("im-config").size() > 1
                ? OperateServer.Reply.status(500) : OperateServer.Reply.raw("application/octet-stream", config));
        try {
            AccountTestSupport.startOperate();
            // Waits for at least three fetches, so the retry loop is running before the measured
            // window.
            AccountTestSupport.await(() -> server.calls("im-config").size() >= 3);
            int before = server.calls("im-config").size();
            // With 1 s between attempts, two seconds allow about two more fetches; a count above
            // three would mean several fetches per attempt.
            Thread.sleep(2000);
            int during = server.calls("im-config").size() - before;
            assertTrue("config calls in 2 s: " + during, during <= 3);
        } finally {
            // the retrying client is let onto a node that accepts, then closed
            try (ServerSocket sink = new ServerSocket(refusing, 50, local)) {
                // accept gives up after 5 s if the client never connects.
                sink.setSoTimeout(5000);
                Socket parked = sink.accept();
                // Disconnecting stops the client's retries before the parked socket is closed.
                ServiceHelper.disconnect(null);
                parked.close();
            }
            server.registerAll();
        }
    }

    @Test
    public void logoutReconnectsWithoutTheUser() throws Exception {
        ImTestSupport.startWithIm();
        // Handshakes so far; logout must add exactly one more.
        int before = node.handshakes.get();

        // An onLogout update with no user makes the client reconnect without one, which shows as a
        // new handshake and an empty uid.
        OperateProvider.getInstance().getInstantMessage().update(null, UserProvider.LoginStatus.onLogout);

        assertTrue(node.awaitHandshakes(before + 1, 5000));
        assertEquals("", ImProvider.getUid());
    }

    @Test
    public void destroyDisconnectsAndStopsTheService() throws Exception {
        Activity activity = ImTestSupport.startWithIm();

        // destroy must report OFFLINE, clear the session id, close the node session and stop
        // HostService.
        TheeOperate.destroy(activity);

        assertTrue(ImTestSupport.states.contains(State.OFFLINE));
        assertEquals("", ImProvider.getSessionId());
        AccountTestSupport.await(() -> node.sessions().isEmpty());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HostService.class.getName(), stopped.getComponent().getClassName());
    }
}
