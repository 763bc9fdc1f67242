/*
 * Runs the SDK against the shared test IM node and the operate test server to check the floating
 * ball's red dot. After login the IM session reopens for the player and the ball fetches its
 * red-dot model. Group messages pushed over the socket set the mention flag only when the player's
 * uid is among the target uids. A second test shows that the mention is kept even when the red-dot
 * request fails. setUp clears the FabController and RedDotProvider singletons so that nothing from
 * an earlier test leaks in.
 */
package com.mivaria.operate.im;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.extension.ShadowInstantScroller;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.fab.RedDotProvider;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import stubs.im.ImNode;
import stubs.operate.OperateServer;

/**
 * From the stand-in's own configuration (IM and chat on): the red dot keeps its chat switch, a chat
 * message that mentions the player sets the ball's mention, the ball then opens the chat page, and
 * the chat page gets the messages pushed over the IM session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantScroller.class)
public class RedDotMentionTest {

    private final ImNode node = ImNode.shared();

    @Before
    public void setUp() throws Exception {
        ImTestSupport.reset();
        // A controller left over from an earlier test is removed from the user observers and
        // dropped, so that it no longer reacts to this test's login.
        if (FabController.instance != null) {
            OperateProvider.getInstance().removeUserObserver(FabController.instance);
            FabController.instance = null;
        }
        RedDotProvider redDot = RedDotProvider.getInstance();
        redDot.redDotModel = null;
        redDot.hasMention = false;
        redDot.currentTab = null;
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset();
    }

    /**
     * Builds a message body whose exts mark it as a mention event aimed at the given uids; only
     * the uid list changes between pushes.
     */
    private static String mention(String... uids) throws Exception {
        return new JSONObject().put("exts", new JSONObject().put("event_type", 11).put("is_mention", true)
                .put("target_uids", new JSONArray(uids))).toString();
    }

    @Test
    public void aMentionOfThePlayerSetsTheRedDotAndOpensTheChatPage() throws Exception {
        ExtTestEnv.start("fab-7");
        ExtTestEnv.waitUntil(() -> !ImProvider.getSessionId().isEmpty());
        // The handshake count is taken before login so that the wait below can tell a new session
        // from the one opened at start.
        int handshakes = node.handshakes.get();
        FabController fab = OperateProvider.getInstance().getFabController();
        OperateProvider.getInstance().getUserProvider().notifyLogin();
        // the IM session is opened again for the logged-in player; the ball fetches its red dot
        ExtTestEnv.waitUntil(() -> node.handshakes.get() > handshakes && !node.sessions().isEmpty()
                && "fab-7".equals(node.sessions().get(0).uid));
        RedDotProvider redDot = RedDotProvider.getInstance();
        // as after an account switch, the ball attaches its red dot (the proxy class is package-private)
        ExtTestEnv.waitUntil(() -> fab.ballProxy != null);
        Object ball = fab.ballProxy;
        // getMethod finds the public attachRedDot method, but its declaring class is
        // package-private, so setAccessible is needed before it can be invoked from this package.
        Method attachRedDot = ball.getClass().getMethod("attachRedDot");
        attachRedDot.setAccessible(true);
        attachRedDot.invoke(ball);
        ExtTestEnv.waitUntil(() -> redDot.redDotModel != null);
        assertTrue(redDot.redDotModel.chatSwitchOn);

        // The first mention targets only u3, so the flag must still be false once the queue
        // settles; the second also names fab-7, the logged-in uid, and sets the flag.
        node.push(node.message(PBThee.Message.Type.GROUP, "u2", "g1", mention("u3")));
        ExtTestEnv.settle();
        assertFalse(redDot.hasMention);
        node.push(node.message(PBThee.Message.Type.GROUP, "u2", "g1", mention("u3", "fab-7")));
        ExtTestEnv.waitUntil(() -> redDot.hasMention);

        // the ball opens the chat page the red dot names
        fab.onBallClick();
        // The click opens the user centre dialog on the chat page the red dot names, so the wait
        // checks that the loaded URL ends in /page/chat.
        ExtTestEnv.waitUntil(() -> fab.userCenterDialog != null && fab.userCenterDialog.webView != null
                && String.valueOf(shadowOf(fab.userCenterDialog.webView.webView).getLastLoadedUrl()).endsWith("/page/chat"));
        WebView page = fab.userCenterDialog.webView.webView;
        ChatJsInterface chat = (ChatJsInterface) shadowOf(page).getJavascriptInterface(ChatJsInterface.BRIDGE_NAME);
        // Once the page has registered for the message event, the pushed body is forwarded to
        // onChatMsg as a JavaScript string argument.
        chat.registerEvent(ChatJsInterface.MSG_EVENT, "onChatMsg");
        node.push(node.message(PBThee.Message.Type.GROUP, "u2", "g1", "{\"text\":\"hi\"}"));
        ExtTestEnv.waitUntil(() -> "javascript:onChatMsg(\"{\\\"text\\\":\\\"hi\\\"}\")".equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void aMentionBeforeAnyRedDotAnswerIsKept() throws Exception {
        ExtTestEnv.start("fab-8");
        ExtTestEnv.waitUntil(() -> !ImProvider.getSessionId().isEmpty());
        // the red dot cannot be fetched (yet)
        ExtTestEnv.server.route("notice-reddot", call -> OperateServer.Reply.fail(500, "busy"));
        try {
            int handshakes = node.handshakes.get();
            FabController fab = OperateProvider.getInstance().getFabController();
            OperateProvider.getInstance().getUserProvider().notifyLogin();
            ExtTestEnv.waitUntil(() -> node.handshakes.get() > handshakes && !node.sessions().isEmpty()
                    && "fab-8".equals(node.sessions().get(0).uid) && fab.ballProxy != null
                    && !ExtTestEnv.server.calls("notice-reddot").isEmpty());
            RedDotProvider redDot = RedDotProvider.getInstance();
            node.push(node.message(PBThee.Message.Type.GROUP, "u2", "g1", mention("fab-8")));
            ExtTestEnv.waitUntil(() -> redDot.hasMention);
            assertNull(redDot.redDotModel);
        } finally {
            // registerAll puts the default routes back, so the failing route does not reach later
            // tests even when an assertion above fails.
            ExtTestEnv.server.registerAll();
        }
    }
}
