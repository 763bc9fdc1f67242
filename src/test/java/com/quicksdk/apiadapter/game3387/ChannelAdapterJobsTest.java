/*
 * Exercises the operate SDK through the QuickSDK entry points Sdk.init, Sdk.exit and
 * User.setGameRoleInfo under Robolectric, with OperateServer answering and recording the HTTP
 * calls. setUp points the shared server at the application, restores its routes, and resets
 * OperateProvider's flags, QuitGame's statics and the killed-process record. It also builds a
 * fresh Activity and installs init and exit notifiers that append a line to results. Tests press
 * dialog buttons by view id and poll with await, which idles the main looper every 10 ms until a
 * condition holds or 10 s pass.
 */
package com.quicksdk.apiadapter.game3387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Process;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.protocol.ProtocolTrace;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.operate.OperateServer;

/**
 * The operate SDK's core jobs as the aggregation SDK reaches them through this channel adapter:
 * init (protocol agreed / declined / config failure), role report and the quit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterJobsTest {

    OperateServer server;
    Activity activity;
    /**
     * Each notifier callback appends one line here; tests read the first entry for init and the
     * last for exit.
     */
    final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AlContext.context = app;
        // registerAll restores the default routes, which undoes the conf route that
        // initFailsWhenConfigFetchFails replaces; tearDown calls it again.
        server = OperateServer.shared().pointAt(app);
        server.registerAll();
        // Removing agreed_devices and the call log gives server.last a clean history, so a null
        // last(crypt-key) means this test sent no key request.
        server.state.remove("agreed_devices");
        server.clearCalls();
        OperateProvider provider = OperateProvider.getInstance();
        // OperateProvider is a singleton, so its init, ready and pause flags would otherwise carry
        // over between tests.
        provider.setInitDone(false);
        provider.ready = false;
        provider.setPaused(false);
        QuitGame.popupModel = null;
        QuitGame.iconPath = null;
        QuitGame.setQuitting(false);
        // Clears Robolectric's record of killed pids so wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();
        // setup() takes the activity through create, start and resume before it is used to show
        // dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Callbacks become strings: exit success is recorded as exit 16 and exit failure as exit
        // 26, the labels the quit test checks.
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                results.add("init ok");
            }

            @Override
            public void onFailed(String msg, String trace) {
                results.add("init failed: " + msg);
            }
        });
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                results.add("exit 16");
            }

            @Override
            public void onFailed(String msg, String trace) {
                results.add("exit 26");
            }
        });
    }

    @After
    public void tearDown() {
        server.registerAll();
        // Cleared so that no notifier from this test fires into a later one.
        QuickSDK.getInstance().setInitNotifier(null);
        QuickSDK.getInstance().setExitNotifier(null);
    }

    @Test
    public void initShowsProtocolAndSucceedsWhenAgreed() {
        // init shows the protocol dialog first, and the rest of init waits for the answer.
        Dialog protocol = awaitDialog(() -> Sdk.getInstance().init(activity, "code", "key"));
        assertTrue(text(protocol, "thee_ope_login_protocol_id_atv_title").contains("用户协议"));

        // Agreeing lets init go on. The test then expects init ok, the key exchange (crypt-key)
        // and the config fetch with game_id 3387.
        click(protocol, "thee_id_tv_positive");
        await(() -> !results.isEmpty());

        assertEquals("init ok", results.get(0));
        assertTrue(ProtocolTrace.isAgreed());
        assertTrue(OperateProvider.getInstance().isInitDone());
        assertNotNull(server.last("crypt-key"));
        assertEquals("3387", server.last("conf").param("game_id"));
        // The agreement report and the ready flag may come after init ok, so they get their own
        // waits.
        await(() -> server.last("gameAgreement-agree") != null);
        await(() -> OperateProvider.getInstance().isReady());
    }

    @Test
    public void initDeclinedTakesQuitPath() {
        // Declining finishes the activity and kills the process, with no init callback and no key
        // request.
        click(awaitDialog(() -> Sdk.getInstance().init(activity, "code", "key")), "thee_id_tv_negative");
        // Runs the tasks posted by the click before the assertions.
        idle();

        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(results.isEmpty());
        assertFalse(ProtocolTrace.isAgreed());
        assertNull(server.last("crypt-key"));
    }

    @Test
    public void initFailsWhenConfigFetchFails() {
        // conf answers 500, and markAgreed means the protocol dialog is not awaited, so init's
        // failure here comes from the config fetch.
        server.route("conf", call -> OperateServer.Reply.status(500));
        ProtocolTrace.markAgreed();

        Sdk.getInstance().init(activity, "code", "key");
        await(() -> !results.isEmpty());

        // The first results entry is also the assertion message, so a mismatch shows what init
        // reported.
        assertTrue(results.get(0), results.get(0).startsWith("init failed: code : 186"));
        assertTrue(results.get(0).contains(Res.getString(Res.string("thee_ope_init_config_error"))));
        assertFalse(OperateProvider.getInstance().isInitDone());
    }

    @Test
    public void roleReportReachesServerWithRoleValues() throws Exception {
        initAgreed();
        LoginEntity entity = new LoginEntity();
        // The login token and the user token are set separately: the request carries the login
        // token in the MTOKEN header and the user token as the token parameter.
        entity.parse(new JSONObject().put("uid", "u1").put("token", "login-token"));
        OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
        OperateProvider.getInstance().getUserProvider().setUserInfo(new UserInfoEntity("acc-1", "user-token"));

        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("s9");
        role.setServerName("九区");
        role.setGameRoleID("r42");
        role.setGameRoleName("勇者");
        role.setGameUserLevel("37");
        role.setGameRolePower("12000");
        role.setPartyRoleId("g5");
        User.getInstance().setGameRoleInfo(activity, role, false);
        await(() -> server.last("oauth-setRole") != null);

        OperateServer.Call call = server.last("oauth-setRole");
        assertEquals("login-token", call.header("MTOKEN"));
        assertEquals("user-token", call.param("token"));
        assertEquals("acc-1", call.param("guid"));
        assertEquals("s9", call.param("serverId"));
        assertEquals("九区", call.param("serverName"));
        assertEquals("r42", call.param("roleId"));
        assertEquals("勇者", call.param("roleName"));
        assertEquals("37", call.param("roleLevel"));
        assertEquals("12000", call.param("roleCE"));
        assertEquals("g5", call.param("roleGuild"));
        // roleStage was never set on the role, and the request carries -1 for it.
        assertEquals("-1", call.param("roleStage"));
    }

    @Test
    public void quitDialogQuitReportsExitAndStayReportsFailure() {
        initAgreed();
        Dialog quit = awaitDialog(() -> Sdk.getInstance().exit(activity));
        assertEquals("确定要退出游戏吗？", text(quit, "thee_ope_quit_dialog_title"));
        click(quit, "thee_id_tv_positive"); // 继续游戏 (dismiss)
        idle();
        // Pressing the positive button keeps the player in the game: the exit notifier gets
        // onFailed and the process is not killed.
        assertEquals("exit 26", results.get(results.size() - 1));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        quit = awaitDialog(() -> Sdk.getInstance().exit(activity));
        click(quit, "thee_id_tv_negative"); // 退出游戏 (kill_process)
        // Advances the looper clock by 700 ms, so tasks posted with delays up to that long run
        // before the kill is checked.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);

        assertEquals("exit 16", results.get(results.size() - 1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull(server.last("game-exitPopup"));
    }

    /**
     * Marks the protocol as agreed before init, waits for init ok, then clears results so later
     * assertions see only their own entries.
     */
    void initAgreed() {
        ProtocolTrace.markAgreed();
        Sdk.getInstance().init(activity, "code", "key");
        await(() -> results.contains("init ok"));
        results.clear();
    }

    /** Runs the action and waits for the dialog it shows. */
    Dialog awaitDialog(Runnable action) {
        // The latest dialog before the action is kept so that a leftover dialog is not mistaken
        // for the new one, and the wait also requires the new one to be showing.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, String id) {
        return ((android.widget.TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    static void click(Dialog dialog, String id) {
        dialog.findViewById(Res.id(id)).performClick();
    }

    /** Idles the main looper 20 times, 10 ms apart (also used by CoreRulesTest). */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
    }

    /**
     * Checks the condition first, so a condition already true returns at once. Otherwise it idles
     * the main looper and sleeps 10 ms each round, failing with timed out once 10000 ms have
     * passed.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            sleep();
        }
    }

    /**
     * Wraps the checked InterruptedException so callers without a throws clause can sleep.
     */
    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
