/*
 * Drives the message flow after login under Robolectric against the shared stub server. Each test
 * sets the server state or a route it needs, logs in through DllTestSupport, and then waits on the
 * main looper for the popups and dialogs that the message controller and the recall banner
 * produce. The static helpers find shown dialogs by their simple class name, because the test
 * reaches them only through ShadowDialog's records. pass() mixes real sleeps with looper idling,
 * because the message clock runs on real time. tearDown calls registerAll, so a route that one
 * test replaces does not carry into the next.
 */
package com.mivaria.operate.impl.message;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.click;
import static com.mivaria.operate.dll.DllTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.dll.DllTestSupport;
import com.mivaria.operate.impl.message.recall.RecallBannerProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.operate.OperateServer;

/**
 * The impl's in-game messages after login: the popup queue (multi-app guide, recall card,
 * welfare) and the recall banner.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @Before
    public void setUp() {
        // Starts from DllTestSupport's reset state before any login, so the controller's queue and
        // the banner hold nothing from an earlier test.
        DllTestSupport.reset();
    }

    @After
    public void tearDown() {
        // Resets again and puts back the server's routes, because several tests replace one with
        // server().route(...).
        DllTestSupport.reset();
        server().registerAll();
    }

    /** A dialog of that class that was shown (it may have closed by itself since). */
    static Dialog ever(String simpleName) {
        // Scans every dialog shown so far, so a dialog that has since been dismissed still counts.
        // Null means no dialog of that class was ever shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getClass().getSimpleName().equals(simpleName)) return d;
        }
        return null;
    }

    /**
     * Counts every showing of the class, so a test can tell that the same dialog type was shown a
     * second time, which ever() cannot.
     */
    static long shown(String simpleName) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.getClass().getSimpleName().equals(simpleName)).count();
    }

    static PopupWindow popup() {
        // Only the application's latest popup window is looked at. If it is dismissed, the result
        // is null, so awaiting popup() != null waits for a popup that is open now.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** Lets real time pass (the impl's clock ticks each second) while the main looper runs. */
    static void pass(long ms) throws InterruptedException {
        // Loops on the wall clock. Each round advances the looper by 100 ms and then sleeps 50 ms
        // of real time, so looper time runs ahead of real time. For example, pass(2500) runs at
        // most about 50 rounds and idles the looper for up to about 5 s.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void messagesShowInTheirOrderAfterTheirSeconds() throws Exception {
        server().state.put("countdown", -1); // no review popup in the way
        DllTestSupport.loggedIn();
        // A non-empty token on the layer-popup request shows that the list was asked for only
        // after login had one.
        assertFalse(server().last("ad-layerPopup").param("token").isEmpty());
        // Waits until all three messages are queued before checking which one shows first.
        await(() -> ImplOpeProvider.getInstance().getMessageController().messages.size() == 3);
        // The guide is recognised by its close button inside the popup's content, not by the
        // popup's class.
        await(() -> popup() != null && popup().getContentView()
                .findViewById(Res.id("thee_ope_impl_multi_app_guide_iv_close")) != null);
        PopupWindow guide = popup();

        // the recall card's 2 s pass while the guide is open: it waits for its turn
        pass(2500);
        // The recall card's delay has run out, yet nothing of its class has been shown while the
        // guide is still open.
        assertNull(ever("RecallPrivilegeDialog"));
        // Closing the guide frees the queue's turn, and only then may the waiting card appear.
        click(guide.getContentView().findViewById(Res.id("thee_ope_impl_multi_app_guide_iv_close")));
        await(() -> ever("RecallPrivilegeDialog") != null);

        Dialog card = ever("RecallPrivilegeDialog");
        assertEquals("30%", ((TextView) card.findViewById(Res.id("thee_ope_recall_tv_left_btn"))).getText().toString());
        // it closes by itself after 5 s, then the welfare image comes
        await(() -> !card.isShowing() && ever("WelfareDialog") != null);
    }

    @Test
    public void recallBannerIsShownAndPolledAgain() throws Exception {
        DllTestSupport.loggedIn();
        // The banner appears on login alone; no route is changed for this test.
        await(() -> ever("RecallBannerDialog") != null);
        Dialog banner = ever("RecallBannerDialog");
        // The first activity-notice request carries time 0. The later poll must carry a positive
        // time.
        assertEquals("0", server().last("activity-notice").param("time"));
        assertNotNull(banner.findViewById(Res.id("thee_ope_recall_floater_banner_tv_countdown")));

        // polled again after the answer's next_time (60 s)
        server().clearCalls();
        // One 61 s jump passes the 60 s next_time. The loop then keeps idling in 2 s steps with
        // short real sleeps, for up to 50 rounds, because the request and its answer also need
        // real time to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        for (int i = 0; i < 50 && server().last("activity-notice") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(100);
        }
        assertTrue(Long.parseLong(server().last("activity-notice").param("time")) > 0);
    }

    @Test
    public void logoutDiscardsTheWaitingMessages() throws Exception {
        DllTestSupport.loggedIn();
        await(() -> popup() != null);
        // Logs out while the first popup is up. The 3.5 s that follow are longer than the card's 2
        // s delay.
        com.mivaria.operate.api.TheeOperate.logout();
        pass(3500);
        assertNull(ever("RecallPrivilegeDialog"));
        assertTrue(ImplOpeProvider.getInstance().getMessageController().messages.isEmpty());
    }

    @Test
    public void anUnknownMessageDoesNotHoldBackTheNextOne() throws Exception {
        server().state.put("countdown", -1);
        // The first entry, id 2, has no needShow and comes before the guide entry, id 1. The guide
        // must still appear, so the first entry cannot block the queue.
        server().route("ad-layerPopup", call -> OperateServer.Reply.ok(new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("id", "2").put("popupTime", 1))
                .put(new JSONObject().put("id", "1").put("popupTime", 1).put("needShow", 1)))));
        DllTestSupport.loggedIn();
        await(() -> popup() != null && popup().getContentView()
                .findViewById(Res.id("thee_ope_impl_multi_app_guide_iv_close")) != null);
    }

    @Test
    public void twoRefreshesInFlightLeaveOnePollScheduled() throws Exception {
        DllTestSupport.loggedIn();
        // Waits for the banner's first showing, so the count taken below starts after it.
        await(() -> shown("RecallBannerDialog") > 0);
        long before = shown("RecallBannerDialog");
        RecallBannerProvider banner = ImplOpeProvider.getInstance().recallBannerProvider;
        // Each answer shows the banner again, so two refreshes must raise the shown count by
        // exactly two.
        banner.refresh();
        banner.refresh(); // sent before the first answer is handled on the main looper
        await(() -> shown("RecallBannerDialog") == before + 2);
        // the banner's handler holds only its polls: once the kept one is removed, none is left
        banner.handler.removeCallbacks(banner.pendingRefresh);
        // Runnables posted to a Handler are queued with what 0. False here means that the two
        // refreshes left one pending poll, not two.
        assertFalse(banner.handler.hasMessages(0));
    }

    @Test
    public void anUndecodableWelfareImageIsSkipped() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodeByteArray answers null, as on a device
        server().state.put("countdown", -1);
        // The welfare image URL answers with HTML bytes labelled image/png. The download succeeds,
        // but decoding gives no bitmap.
        server().route("img/welfare.png", call -> OperateServer.Reply.raw("image/png",
                "<html>busy</html>".getBytes(StandardCharsets.UTF_8)));
        // Starts the activity itself instead of using loggedIn(), so the listener is in place
        // before login sends the image request.
        Activity activity = AccountTestSupport.startOperate();
        AtomicBoolean handled = new AtomicBoolean();
        // Sets the flag when Volley reports REQUEST_FINISHED for the welfare image. Reaching that
        // point with the undecodable bytes is the whole check.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("/img/welfare.png")) {
                handled.set(true);
            }
        };
        NetworkContext.requestQueue.addRequestEventListener(listener);
        DllTestSupport.login(activity);
        await(handled::get); // finished after ImageLoader's callback ran on the main looper
        // The listener is removed because NetworkContext.requestQueue is static and outlives this
        // test.
        NetworkContext.requestQueue.removeRequestEventListener(listener);
    }
}
