/*
 * Checks how the IM socket reconnects, using the shared test IM node and the offline-message route
 * of the account test server. Dropping every connection on the node forces a reconnect. The first
 * test times that reconnect. The second checks that the sync after reconnecting starts after the
 * last acknowledged message, so nothing is delivered twice. The offline store is cleared before
 * and after each test.
 */
package com.mivaria.operate.im.port.model.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.im.ImTestSupport;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.provider.OperateProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.im.ImNode;
import stubs.operate.ImRoutes;

/**
 * Rules of the socket session: backoff before a reconnect, and the offline sync that resumes
 * from the last message id seen.
 */
@RunWith(RobolectricTestRunner.class)
public class IMClientTest {

    private final ImNode node = ImNode.shared();
    /**
     * A copy-on-write list, so the message listener can add to it while the test thread reads it.
     */
    private final List<PushResult> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ImTestSupport.reset();
        ImRoutes.offline(AccountTestSupport.server()).clear();
    }

    @After
    public void tearDown() throws Exception {
        ImRoutes.offline(AccountTestSupport.server()).clear();
        ImTestSupport.reset();
    }

    @Test
    public void aBrokenSessionReconnectsAfterTheBackoffDelay() throws Exception {
        ImTestSupport.startWithIm();
        int before = node.handshakes.get();
        long start = System.currentTimeMillis();

        node.dropAll();

        // initial delay 1 s * multiplier 2, ±10 %, slept in whole seconds: 1 or 2 s
        assertTrue(node.awaitHandshakes(before + 1, 6000));
        long waited = System.currentTimeMillis() - start;
        // The accepted window of 900 ms to 4 s leaves room on both sides of the 1 or 2 s sleep for
        // scheduling.
        assertTrue("reconnected after " + waited + " ms", waited >= 900 && waited < 4000);
    }

    @Test
    public void aReconnectSyncsWhatWasMissedSinceTheLastPrivateMessage() throws Exception {
        ImTestSupport.startWithIm();
        OperateProvider.getInstance().getInstantMessage().addMessageListener(received::addAll);
        PBThee.Message seen = node.message(PBThee.Message.Type.PRIVATE, "gm", "", "{\"n\":1}");
        // The seen message is pushed live and acknowledged before the drop, which makes its id the
        // last one the client has seen.
        assertTrue(node.awaitAck(node.push(seen), 5000));
        PBThee.Message missed = node.message(PBThee.Message.Type.PRIVATE, "gm", "", "{\"n\":2}");
        // Both messages sit in the offline store, and the listener must end with two messages:
        // seen from the live push and missed from the sync. If seen were delivered again, index 1
        // would hold it and the id check below would fail.
        ImRoutes.offline(AccountTestSupport.server()).add(seen);
        ImRoutes.offline(AccountTestSupport.server()).add(missed);
        int before = node.handshakes.get();

        node.dropAll();

        assertTrue(node.awaitHandshakes(before + 1, 6000));
        AccountTestSupport.await(() -> received.size() == 2);
        assertEquals(missed.getId(), received.get(1).getId());
        assertEquals("{\"n\":2}", received.get(1).getBodyJson());
    }
}
