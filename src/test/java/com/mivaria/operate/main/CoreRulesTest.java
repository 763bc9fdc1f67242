/*
 * Checks core rules against the shared OperateServer stub, pointed at the Robolectric application.
 * setUp resets the shared state that each test depends on: the server's routes, its agreed devices
 * and recorded calls, the provider's init, pause and visitor id flags, and QuitGame's popup model
 * and quitting flag; it then builds a plain Activity to init against. Most tests go through
 * init(), which calls TheeOperate.init and waits until the callback has recorded its result. The
 * config and API address tests call ConfigModel and ApiProvider directly instead.
 */
package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quicksdk.apiadapter.game3387.ChannelAdapterJobsTest.await;
import static com.quicksdk.apiadapter.game3387.ChannelAdapterJobsTest.idle;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.protocol.ProtocolModel;
import com.mivaria.operate.protocol.ProtocolTrace;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.operate.OperateServer;

/**
 * Rules the core jobs rest on: the server's "already agreed" answer, the retry after a network
 * failure of the init protocol, the game's own device ids,
 * the configuration's defaults, the API address scheme and the one-dialog-at-a-time quit.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    OperateServer server;
    Application app;
    Activity activity;
    /**
     * Each init callback adds "success code", for example "true 0" for a success with code 0.
     */
    final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AlContext.context is set before the server is pointed at the app and before any init
        // reads it.
        AlContext.context = app;
        // Binds the shared stub to this app. Then all routes are registered again, and the
        // agreement set and recorded calls from earlier tests are dropped.
        server = OperateServer.shared().pointAt(app);
        server.registerAll();
        server.state.remove("agreed_devices");
        server.clearCalls();
        // The provider and QuitGame keep static state, so their flags are reset by hand for each
        // test.
        OperateProvider.getInstance().setInitDone(false);
        OperateProvider.getInstance().setPaused(false);
        // A null vid lets the visitor id be chosen again, as the OAID test checks.
        OperateProvider.getInstance().getDeviceProvider().vIdProvider.vid = null;
        QuitGame.popupModel = null;
        QuitGame.setQuitting(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void serverAlreadyAgreedSkipsProtocolDialogAndPauses() {
        TheeOptions options = new TheeOptions.Builder(app).setGameId("77").build();
        // setOptions comes first, so getParams below is read with these options.
        TheeOperate.setOptions(options);
        ((Set<String>) server.state.computeIfAbsent("agreed_devices", k -> new java.util.HashSet<String>()))
                .add(OperateProvider.getInstance().getParams().get("device"));

        init(options);

        assertEquals("true 0", results.get(0));
        assertTrue(OperateProvider.getInstance().isPaused());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // The server's agreement is not recorded as a local agreement in ProtocolTrace.
        assertFalse(ProtocolTrace.isAgreed());
    }

    @Test
    public void networkFailureOfProtocolOffersRetryThenProtocol() {
        // Dropping label-single makes the protocol request fail as a network error.
        server.route("label-single", call -> OperateServer.Reply.drop());
        TheeOperate.init(activity, new TheeOptions.Builder(app).setGameId("77").build(),
                (success, code, message) -> results.add(success + " " + code));
        await(() -> ShadowDialog.getLatestDialog() instanceof com.mivaria.operate.component.NetworkErrorDialog);
        android.app.Dialog retry = ShadowDialog.getLatestDialog();

        // The normal routes return before the retry is clicked.
        server.registerAll();
        // lastRetryTime is static, so it is reset to 0 before the click.
        ProtocolModel.lastRetryTime = 0;
        retry.findViewById(com.mivaria.operate.support.Res.id("thee_id_tv_positive")).performClick();
        // Waits for a dialog that is neither absent nor the retry dialog.
        await(() -> ShadowDialog.getLatestDialog() != retry && ShadowDialog.getLatestDialog() != null);

        assertFalse(retry.isShowing());
        assertEquals("ProtocolDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        // No init result yet: the result waits while the protocol dialog is up.
        assertTrue(results.isEmpty());
    }

    @Test
    public void gameGivenOaidIsSentAndChosenAsVisitorId() {
        // With the protocol marked as agreed, these tests get past the protocol step to the config
        // request.
        ProtocolTrace.markAgreed();
        init(new TheeOptions.Builder(app).setGameId("77").addPassthrough(TheeOptions.KEY_OAID, "oaid-from-game").build());
        await(() -> OperateProvider.getInstance().isReady());

        // The game's OAID goes out on the conf request next to its game id.
        assertEquals("oaid-from-game", server.last("conf").param("oaid"));
        assertEquals("77", server.last("conf").param("game_id"));
        assertEquals("oaid-from-game", OperateProvider.getInstance().getDeviceProvider().getVid());
        // passthroughs is static, so it is cleared to keep the OAID out of later tests.
        TheeOptions.passthroughs.clear();
    }

    @Test
    public void configKeepsDefaultsAndReadsBothSwitchForms() throws Exception {
        ConfigModel model = new ConfigModel();
        model.parse(new JSONObject()
                .put("statistics", new JSONObject().put("period", 0))
                .put("sem_config", new JSONObject().put("bd_enabled", true).put("ks_enabled", 1).put("oaid_strategy", 2))
                .put("fab_config", new JSONObject().put("enabled", "0")));

        // A period of 0 is not taken, and the default of 1 stays.
        assertEquals(1, model.statistics.period);
        // Switches are read from a boolean true or a number 1. The string "0" reads as off.
        assertTrue(model.semConfig.bdEnabled);
        assertTrue(model.semConfig.ksEnabled);
        assertEquals(2, model.semConfig.oaIdStrategy);
        assertFalse(model.fabConfig.enabled);
        // Sections missing from the JSON keep their defaults: im is off and compatNotch is "0".
        assertFalse(model.im.isEnabled());
        assertEquals("0", model.ui.compatNotch);
    }

    @Test
    public void apiAddressComesFromSettings() {
        assertEquals(server.domain() + "/stk/sdk/v2.0/", ApiProvider.apiBase); // loaded while pointing at the server
        // commit writes the settings at once, so computeBase can read them right away.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sdk_api_domain", "http://127.0.0.1:1/").putString("sdk_api_version", "3.1").commit();

        // computeBase builds the domain, then stk/sdk/v, the version and a slash. A domain ending
        // in a slash with version 3.1 gives domain + stk/sdk/v3.1/.
        assertEquals("http://127.0.0.1:1/stk/sdk/v3.1/", ApiProvider.computeBase());
        // getBaseUrl still uses the domain and version loaded earlier, not the new settings. It
        // puts the module under udb, then sdk/v2.0/, then the method name.
        assertEquals(server.domain() + "/udb/passport/sdk/v2.0/sms-send",
                ApiProvider.getBaseUrl("passport", "sms-send"));
        // A full URL passes through buildUrl unchanged.
        assertEquals("http://x.test/ca", ApiProvider.buildUrl("http://x.test/ca"));
    }

    @Test
    public void secondQuitRequestWhileDialogIsUpIsDropped() {
        ProtocolTrace.markAgreed();
        init(new TheeOptions.Builder(app).setGameId("77").build());
        List<Boolean> quits = new ArrayList<>();
        // The first request shows the quit dialog. The second, made while it is up, must show
        // nothing new.
        TheeOperate.shouldQuitGame(activity, quits::add);
        await(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog first = ShadowDialog.getLatestDialog();

        TheeOperate.shouldQuitGame(activity, quits::add);
        idle();

        assertEquals(first, ShadowDialog.getLatestDialog());
        first.findViewById(com.mivaria.operate.support.Res.id("thee_ope_quit_dialog_iv_close")).performClick();
        // Only the first request is answered: one result, false, after the close button.
        assertEquals(1, quits.size());
        assertFalse(quits.get(0));
        // quitting is false again, so a later quit request can show its dialog.
        assertFalse(QuitGame.quitting);
    }

    @Test
    public void quitPopupWithoutButtonsKeepsTheDefaultButtons() throws Exception {
        // The exit popup answer has an id, a title and an empty image, but no buttons.
        server.route("game-exitPopup", call -> OperateServer.Reply.ok(new JSONObject().put("id", "e1").put("title", "再玩一会？").put("image", "")));
        try {
            ProtocolTrace.markAgreed();
            init(new TheeOptions.Builder(app).setGameId("77").build());
            // The callback's results are not kept; only the dialog's button texts are checked.
            TheeOperate.shouldQuitGame(activity, new ArrayList<Boolean>()::add);
            await(() -> ShadowDialog.getLatestDialog() != null);

            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // With no buttons in the answer, the dialog keeps its default negative and positive
            // texts.
            assertEquals("退出游戏", ((TextView) dialog.findViewById(Res.id("thee_id_tv_negative"))).getText().toString());
            assertEquals("更多游戏", ((TextView) dialog.findViewById(Res.id("thee_id_tv_positive"))).getText().toString());
        } finally {
            // The routes are restored even when an assert fails, since the replaced exit popup
            // would change later quit tests.
            server.registerAll();
        }
    }

    void init(TheeOptions options) {
        // The callback records "success code", and the await blocks until the first result
        // arrives, so callers continue only after init has reported.
        TheeOperate.init(activity, options, (success, code, message) -> results.add(success + " " + code));
        await(() -> !results.isEmpty());
    }
}
