/*
 * Tests the anti-addiction presenter after login against the stub server. start4 runs a heartbeat
 * check, and the first result's code decides what shows: 100 lets an adult pass, 201 opens the
 * real-name or time-limit dialog, and 401 shows a warning. Under the health config, a failing
 * heartbeat opens an error dialog whose retry sends again. start() resets the presenter and the
 * static fields of AdultStatusProvider and Retry before each test, since static state would
 * otherwise carry between tests.
 */
package com.mivaria.operate.anti;

import static com.mivaria.operate.extension.ExtTestEnv.server;
import static com.mivaria.operate.extension.ExtTestEnv.settle;
import static com.mivaria.operate.extension.ExtTestEnv.waitCalls;
import static com.mivaria.operate.extension.ExtTestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.view.AgaDialog;
import com.mivaria.operate.anti.view.AuthDialog;
import com.mivaria.operate.anti.view.ResultErrorDialog;
import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.operate.ExtRoutes;
import stubs.operate.OperateServer;

/** The anti-addiction jobs after login: heartbeat, real-name dialog, time limit, warning, health failure. */
@RunWith(RobolectricTestRunner.class)
public class AntiJobsTest {
    /**
     * ID number the tests submit or record for a player who must come out as adult.
     */
    static final String ADULT_ID = "110101199001011234";

    /**
     * Presenter taken from OperateProvider in start() and reset there.
     */
    AntiPresenter presenter;
    /**
     * Results from start4 in arrival order; tests read the first.
     */
    final List<AlResult<AntiEntity>> results = new ArrayList<>();

    void start(String uid) {
        ExtTestEnv.start(uid);
        presenter = OperateProvider.getInstance().getAntiPresenter();
        // Stops whatever an earlier test left running and drops its listener before a new check.
        presenter.destroy();
        presenter.model.listener = null;
        // Clears the adult flag and every retry field so no wait or count from another test
        // applies.
        AdultStatusProvider.adult = false;
        Retry.checking = false;
        Retry.fetching = false;
        Retry.countDownTimer = null;
        Retry.waitSeconds = 0;
        Retry.retryCount = 0;
        // A fresh health config, which stays off unless a test turns it on.
        OperateProvider.getInstance().getConfigModel().health = new ConfigModel.Health();
    }

    void startCheck() {
        // Each result goes into the list; the wait ends at the first, then pending work settles
        // before asserts.
        presenter.start4(results::add);
        waitUntil(() -> !results.isEmpty());
        settle();
    }

    @Test
    public void adultHeartbeatPassesLogin() {
        start("anti-adult-1");
        ExtRoutes.setRealName(server, "anti-adult-1", "张三", ADULT_ID);
        startCheck();
        // 100 lets the adult pass; isLogin stays false, unlike the 201 and 401 cases, where it is
        // true while their dialog is open.
        assertEquals(100, results.get(0).code());
        assertTrue(AdultStatusProvider.isAdult());
        assertFalse(presenter.isLogin());
        OperateServer.Call heartbeat = server.last("heartbeat");
        // The heartbeat goes with an empty token and the uid.
        assertEquals("", heartbeat.param("token"));
        assertEquals("anti-adult-1", heartbeat.param("uid"));
    }

    @Test
    public void newPlayerGetsRealNameDialogAndGoodSubmitPasses() {
        start("anti-new-1");
        startCheck();
        // No real name on record, so 201 and the real-name dialog.
        assertEquals(201, results.get(0).code());
        assertTrue(presenter.isLogin());
        AuthDialog dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView commit = dialog.findViewById(Res.id("thee_ope_anti_auth_id_tv_commit"));
        // With empty fields commit shows the name-placeholder toast and sends nothing.
        commit.performClick();
        assertEquals(Res.getString(Res.string("thee_ope_anti_bind_name_placeholder")), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.calls("anti-realname").size());

        dialog.nameEdit.setText("李四");
        dialog.idEdit.setText(ADULT_ID);
        dialog.protocolBox.setChecked(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        commit.performClick();
        // Submit sends one real-name call and then a second heartbeat; after it the dialog is
        // closed and the player counts as adult.
        waitCalls("anti-realname", 1);
        waitCalls("heartbeat", 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("李四", server.last("anti-realname").param("name"));
        assertTrue(AdultStatusProvider.isAdult());
        assertFalse(dialog.isShowing());
        assertFalse(presenter.isLogin());
    }

    @Test
    public void untickedProtocolAsksFirstAndItsCloseOnlyDismisses() {
        start("anti-new-2");
        startCheck();
        AuthDialog dialog = (AuthDialog) ShadowDialog.getLatestDialog();
        dialog.nameEdit.setText("李四");
        dialog.idEdit.setText(ADULT_ID);
        TextView commit = dialog.findViewById(Res.id("thee_ope_anti_auth_id_tv_commit"));
        commit.performClick();
        // With the protocol box unticked, commit opens the check-protocol prompt instead of a
        // request.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("AuthCheckProtocolDialog", prompt.getClass().getSimpleName());
        assertTrue(prompt.isShowing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Close only dismisses the prompt: the box stays unticked and the real-name dialog stays
        // open.
        prompt.findViewById(Res.id("thee_ope_anti_auth_check_protocol_id_iv_close")).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(dialog.isShowing());
        assertFalse(dialog.protocolBox.isChecked());
        assertEquals(0, server.calls("anti-realname").size());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        commit.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Accept ticks the box and sends the submission in the same step.
        again.findViewById(Res.id("thee_ope_anti_auth_check_protocol_id_tv_accept")).performClick();
        waitCalls("anti-realname", 1);
        assertTrue(dialog.protocolBox.isChecked());
        assertEquals("李四", server.last("anti-realname").param("name"));
    }

    @Test
    public void minorGetsTimeLimitCountdown() {
        start("anti-minor-1");
        // A real name with this ID leads the stub to answer 201 with the time-limit dialog.
        ExtRoutes.setRealName(server, "anti-minor-1", "小明", "110101201501011234");
        startCheck();
        assertEquals(201, results.get(0).code());
        AgaDialog dialog = (AgaDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(Res.id("thee_ope_aga_id_atv_content"));
        // The countdown text must show one hour left; the text is the failure message.
        assertTrue(content.getText().toString(), content.getText().toString().contains("1时0分0秒"));
        // Stops the countdown so its timer does not run on into later tests.
        dialog.cancelCountdown();
    }

    @Test
    public void badRequestCode401ShowsWarning() {
        // Empty uid: the stub answers 401, AgaStatus counts it as forbidden, and a confirm dialog
        // warns.
        start("");
        startCheck();
        assertEquals(401, results.get(0).code());
        assertTrue(AgaStatus.isForbidden(results.get(0)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog);
        assertTrue(dialog.isShowing());
        assertTrue(presenter.isLogin());
    }

    /** The heartbeat fails (500) under a health config of one failure, so the error dialog with retry shows. */
    void failHeartbeat(String uid) throws Exception {
        start(uid);
        ConfigModel.Health health = OperateProvider.getInstance().getConfigModel().health;
        health.enabled = true;
        // One failure is enough for the error dialog; the buttons JSON makes retry the positive
        // action and kill_process the negative.
        health.failTimes = 1;
        health.content = "网络不佳";
        health.buttons = new JSONObject("{\"negative\":{\"text\":\"退出\",\"action\":\"kill_process\"},"
                + "\"positive\":{\"text\":\"重试\",\"action\":\"retry\"}}");
        // Every heartbeat answers 500 until registerAll restores the routes.
        server.route("heartbeat", call -> OperateServer.Reply.status(500));
        startCheck();
    }

    @Test
    public void healthFailureShowsErrorDialogAndRetryResends() throws Exception {
        failHeartbeat("anti-health-1");
        ResultErrorDialog dialog = presenter.errorDialog;
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("网络不佳", ((TextView) dialog.findViewById(Res.id("thee_ope_account_tip_id_tv_content"))).getText().toString());

        // Restores routes and records a real name so the retried heartbeat passes.
        server.registerAll();
        ExtRoutes.setRealName(server, "anti-health-1", "王五", ADULT_ID);
        int before = server.calls("heartbeat").size();
        // The positive button sends anti-retry, then a heartbeat, and closes the dialog.
        dialog.findViewById(Res.id("thee_id_tv_positive")).performClick();
        waitCalls("anti-retry", 1);
        waitCalls("heartbeat", before + 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void retryIsAllowedAgainOnceTheWaitHasPassed() throws Exception {
        failHeartbeat("anti-health-2");
        try {
            ResultErrorDialog first = presenter.errorDialog;
            first.findViewById(Res.id("thee_id_tv_positive")).performClick();
            // The routes still fail, so the retried heartbeat fails too and a new error dialog
            // replaces the first.
            waitCalls("heartbeat", 2);
            waitUntil(() -> presenter.errorDialog != first && presenter.errorDialog.isShowing());

            SystemClock.sleep(20_000); // simulated clock: the game sat past the 15 s wait without its ticks running
            // Runs the tasks that came due during the sleep; the retry click after it must send a
            // third heartbeat.
            ShadowLooper.idleMainLooper();
            presenter.errorDialog.findViewById(Res.id("thee_id_tv_positive")).performClick();
            waitCalls("heartbeat", 3);
        } finally {
            // Restores the routes even when a wait above fails.
            server.registerAll();
        }
    }
}
