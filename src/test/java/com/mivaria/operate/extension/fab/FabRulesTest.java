/*
 * Checks the floating ball run by FabController: where it docks and how it keeps its place, how
 * red-dot answers are parsed, and how show sources hide it and bring it back. Each test inits the
 * SDK and logs in through ExtTestEnv. ShadowInstantScroller makes the ball's snap scroll end at
 * once, so settle can return.
 */
package com.mivaria.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.extension.ShadowInstantScroller;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the ball: docking position, red-dot parsing, the sources that hide it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantScroller.class)
public class FabRulesTest {
    FabController fab;

    @Before
    public void setUp() {
        ExtTestEnv.start("fab-rules-1");
        // Drops the controller and user observer an earlier test left in the static instance, so
        // this test does not get the earlier controller back.
        if (FabController.instance != null) {
            OperateProvider.getInstance().removeUserObserver(FabController.instance);
            FabController.instance = null;
        }
        fab = OperateProvider.getInstance().getFabController();
        OperateProvider.getInstance().getUserProvider().notifyLogin();
        ExtTestEnv.settle();
    }

    @Test
    public void dockingPositionIsClampedAndKeptAsFractions() {
        AssistScrollerView ball = fab.ballProxy.scrollerView;
        int size = ball.getSize();
        // A point past the left edge and below the screen clamps to x 0 and y screenHeight - size.
        // The offsets come out as -size/2 and screenHeight - size/2.
        ball.setPosition(-size, ball.screenHeight + size);
        assertEquals(0, ball.layoutParams.x);
        assertEquals(ball.screenHeight - size, ball.layoutParams.y);
        assertEquals(-size / 2, ball.offsetX);
        assertEquals(ball.screenHeight - size / 2, ball.offsetY);

        // After saving at half width and a quarter height and then moving to 0, restore puts the
        // ball back within one pixel, which leaves room for rounding the stored fractions.
        ball.setPosition(ball.screenWidth / 2, ball.screenHeight / 4);
        ball.savePosition();
        ball.setPosition(0, 0);
        ball.restorePosition();
        assertEquals(ball.screenWidth / 2, ball.layoutParams.x, 1);
        assertEquals(ball.screenHeight / 4, ball.layoutParams.y, 1);
    }

    @Test
    public void redDotParsing() throws Exception {
        RedDotProvider.RedDotModel model = new RedDotProvider.RedDotModel();
        // A code 0 answer counts only when result is not empty. parse then fills defaults of order
        // 100 and interval 120 with chat off. A chat_switch object with switch 1 turns chat on
        // with its own order and text.
        assertFalse(model.isSuccess(200, new JSONObject("{\"code\":0,\"result\":{}}")));
        assertTrue(model.isSuccess(200, new JSONObject("{\"code\":0,\"result\":{\"text\":\"a\"}}")));
        model.parse(new JSONObject("{\"text\":\"新活动\"}"));
        assertEquals(100, model.order);
        assertEquals(120, model.intervalTime);
        assertFalse(model.chatSwitchOn);
        model.parse(new JSONObject("{\"chat_switch\":{\"switch\":1,\"order\":2,\"text\":\"有人@你\"}}"));
        assertTrue(model.chatSwitchOn);
        assertEquals(2, model.chatOrder);
        assertEquals("有人@你", model.chatText);
    }

    @Test
    public void ballComesBackOnlyWhenNoSourceHidesIt() {
        AssistScrollerView ball = fab.ballProxy.scrollerView;
        // The ball stays detached until every shown source has been hidden; hiding one of the two
        // is not enough.
        fab.onShowSourceShown(FabController.ShowSource.USER_CENTER);
        fab.onShowSourceShown(FabController.ShowSource.PAY_DIALOG);
        ExtTestEnv.settle();
        assertFalse(ball.isAttached());
        fab.onShowSourceHidden(FabController.ShowSource.USER_CENTER);
        ExtTestEnv.settle();
        assertFalse(ball.isAttached());
        fab.onShowSourceHidden(FabController.ShowSource.PAY_DIALOG);
        ExtTestEnv.settle();
        assertTrue(ball.isAttached());
    }

    @Test
    public void labelReplacesTheBadgeWhenTextArrives() {
        AssistScrollerView ball = fab.ballProxy.scrollerView;
        // Empty text shows the badge, and any text replaces it with the label.
        ball.updateText(false, "");
        assertTrue(ball.showBadge);
        ball.updateText(false, "新活动");
        assertFalse(ball.showBadge);
        assertTrue(ball.hasText);
    }

    @Test
    public void ballHiddenRightAfterItIsShownLeavesTheWindow() {
        AssistScrollerView ball = fab.ballProxy.scrollerView;
        fab.onShowSourceShown(FabController.ShowSource.PAY_DIALOG);
        ExtTestEnv.settle();
        // While a source is shown, the ball has no parent view.
        assertNull(ball.getParent());
        // shown and hidden again before the window manager attached it
        fab.onShowSourceHidden(FabController.ShowSource.PAY_DIALOG);
        // Hide and show come with no settle between them, and after settling the ball is neither
        // attached nor parented.
        fab.onShowSourceShown(FabController.ShowSource.USER_CENTER);
        ExtTestEnv.settle();
        assertFalse(ball.isAttached());
        assertNull(ball.getParent());
    }
}
