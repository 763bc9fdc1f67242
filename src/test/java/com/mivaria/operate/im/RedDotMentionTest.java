package com.mivaria.operate.im;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import stubs.operate.CoreRoutes;
import stubs.operate.ExtRoutes;
import stubs.operate.OperateServer;

/**
 * A chat message that mentions the player, pushed over the IM session, sets the floating ball's
 * mention red dot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantScroller.class)
public class RedDotMentionTest {

    private final ImNode node = ImNode.shared();
    private JSONObject im;

    @Before
    public void setUp() throws Exception {
        ImTestSupport.reset();
        if (FabController.instance != null) {
            OperateProvider.getInstance().removeUserObserver(FabController.instance);
            FabController.instance = null;
        }
        RedDotProvider redDot = RedDotProvider.getInstance();
        redDot.redDotModel = null;
        redDot.hasMention = false;
        redDot.currentTab = null;
        im = CoreRoutes.config(OperateServer.shared()).getJSONObject("im").put("enabled", 1);
    }

    @After
    public void tearDown() throws Exception {
        im.put("enabled", 0);
        ExtRoutes.register(OperateServer.shared());
        ImTestSupport.reset();
    }

    private static String mention(String... uids) throws Exception {
        return new JSONObject().put("exts", new JSONObject().put("event_type", 11).put("is_mention", true)
                .put("target_uids", new JSONArray(uids))).toString();
    }

    @Test
    public void aMentionOfThePlayerSetsTheRedDot() throws Exception {
        ExtTestEnv.start("fab-7");
        // the red dot of this player has the chat switch on (mentions are listened for)
        OperateServer server = ExtTestEnv.server;
        server.route("notice-reddot", call -> OperateServer.Reply.ok(new JSONObject()
                .put("interval_time", 120).put("order", 1).put("type", "activity").put("text", "新活动")
                .put("enter_url", call.origin + "/page/activity")
                .put("chat_switch", new JSONObject().put("switch", 1).put("order", 0).put("text", "有人@了你")
                        .put("enter_url", call.origin + "/page/chat"))));
        ExtTestEnv.waitUntil(() -> !ImProvider.getSessionId().isEmpty());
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
        Method attachRedDot = ball.getClass().getMethod("attachRedDot");
        attachRedDot.setAccessible(true);
        attachRedDot.invoke(ball);
        ExtTestEnv.waitUntil(() -> redDot.redDotModel != null);

        node.push(node.message(PBThee.Message.Type.GROUP, "u2", "g1", mention("u3")));
        ExtTestEnv.settle();
        assertFalse(redDot.hasMention);
        node.push(node.message(PBThee.Message.Type.GROUP, "u2", "g1", mention("u3", "fab-7")));

        ExtTestEnv.waitUntil(() -> redDot.hasMention);
        assertTrue(redDot.hasMention);
    }
}
