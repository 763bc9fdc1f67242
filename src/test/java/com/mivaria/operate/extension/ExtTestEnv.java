/*
 * Brings the operate SDK up for extension tests. It points the OperateServer at the application,
 * runs TheeOperate.init on a Robolectric activity and stores a logged-in player, then offers wait
 * helpers that drive the main looper. start must run first, because the other helpers use the
 * server and controller it leaves in the static fields.
 */
package com.mivaria.operate.extension;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.protocol.ProtocolTrace;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.operate.OperateServer;

/**
 * Test setup of the operate SDK's extension parts: the stand-in server, the SDK initialised as the
 * program does (TheeOperate.init) on a game activity, and a logged-in player.
 */
public final class ExtTestEnv {
    /**
     * Set by start and read by waitCalls and leaveAndReturn; they are static, so each start
     * replaces them.
     */
    public static OperateServer server;
    public static ActivityController<Activity> controller;

    private ExtTestEnv() {
    }

    public static Activity start(String uid) {
        Application app = RuntimeEnvironment.getApplication();
        AlContext.context = app;
        server = OperateServer.shared().pointAt(app);
        server.registerAll();
        // Clearing the call log makes the counts in waitCalls begin at this test's requests.
        server.clearCalls();
        // The anti heartbeat URL points at the server's heartbeat path before init, and commit
        // writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sdk_anti_url", server.domain() + "/heartbeat").commit();
        ProtocolTrace.markAgreed();
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        AtomicBoolean done = new AtomicBoolean();
        // The callback sets done whatever the outcome, so start waits only for init to finish, not
        // for it to succeed.
        TheeOperate.init(activity, new TheeOptions.Builder(app).setGameId("1001").build(),
                (success, code, message) -> done.set(true));
        waitUntil(done::get);
        OperateProvider provider = OperateProvider.getInstance();
        provider.setCurrentActivity(activity);
        login(uid);
        return activity;
    }

    public static void login(String uid) {
        try {
            LoginEntity entity = new LoginEntity();
            // The token is t- plus the uid and the user info ids are a- and g- plus the uid, so
            // each uid gives distinct values; put's checked exception is rethrown unchecked.
            entity.parse(new JSONObject().put("uid", uid).put("token", "t-" + uid));
            OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
            OperateProvider.getInstance().getUserProvider().setUserInfo(new UserInfoEntity("a-" + uid, "g-" + uid));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player leaves the game (e.g. to pay in another app) and comes back. */
    public static void leaveAndReturn() {
        controller.pause().stop();
        controller.restart().start().resume();
    }

    /** Runs the main looper (and lets background requests finish) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Polls for at most ten seconds. Each round runs pending main-looper work, checks the
        // condition, then sleeps 10 ms so background requests can finish. After the deadline the
        // condition is checked once more, and the assertion fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the server saw n calls of the api, then runs the looper a little more. */
    public static void waitCalls(String api, int n) {
        waitUntil(() -> server.calls(api).size() >= n);
        settle();
    }

    public static void settle() {
        // Twenty rounds of idling and a 10 ms sleep, about 200 ms, let follow-up work posted after
        // a call finish.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
