/*
 * Tests the impl's protocol actions. Each test logs in through DllTestSupport with the layer
 * popups off, builds an OperateActionImpl.ProtocolSupportModel from JSON holding action_type and
 * action_args, and sometimes a fallback, and hands it to launchProtocol on the logged-in activity.
 * Outcomes are read from Robolectric's records of toasts, dialogs and started activities, so setUp
 * clears the activities that login started. Whether the vending app is present is faked through
 * resolve infos on the shadow package manager. The client code checks expect the stub server's
 * codes, which begin with "cc".
 */
package com.mivaria.operate.impl.vending.action;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.mivaria.operate.dll.DllTestSupport;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplPlatformCodeProvider;
import com.mivaria.operate.impl.support.app.ConfirmDialog;
import com.mivaria.operate.impl.vending.download.PromptDialog;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The impl's protocol actions (a welfare image's or a popup's "enter"), one of each type.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolActionsTest {
    /**
     * The activity returned by the login; every action in these tests is launched on it.
     */
    private Activity activity;
    /**
     * The shadowed application; it holds the started activities and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DllTestSupport.reset();
        DllTestSupport.server().state.put("layer_popup_off", Boolean.TRUE);
        activity = DllTestSupport.loggedIn();
        // Drops the activities started during login, so the first started activity that a test
        // reads is its own.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        DllTestSupport.reset();
    }

    /**
     * Wraps the action in a model whose fallback is a toast with a fixed prompt, so a failed
     * action shows up as that toast.
     */
    private void launch(String type, JSONObject args) throws Exception {
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(new JSONObject().put("action_type", type).put("action_args", args)
                .put("fallback_type", "toast").put("fallback_args", new JSONObject().put("prompt", "请先安装盒子")));
        OperateActionImpl.launchProtocol(activity, model);
        // Gives posted UI work 200 ms of looper time before the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void installVendingApp() {
        // The route action is resolved twice, once as an open intent and once limited to the
        // vending package, so either kind of lookup finds the activity.
        ResolveInfo route = new ResolveInfo();
        route.activityInfo = new ActivityInfo();
        route.activityInfo.packageName = "com.ssbq.vending";
        route.activityInfo.name = "com.ssbq.vending.RouteActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.ssbq.vending.action.ROUTE"), route);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.ssbq.vending.action.ROUTE").setPackage("com.ssbq.vending"), route);
    }

    @Test
    public void homeRouteCarriesTheGameAndThePlayer() throws Exception {
        installVendingApp();
        // with a second vending app, the route targets the official one and carries the player
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.ssbq.other";
        other.activityInfo.name = "com.ssbq.other.RouteActivity";
        // The second app matches only the open intent, so a lookup limited to the vending package
        // still finds just the first.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.ssbq.vending.action.ROUTE"), other);
        new ImplVendingAppAction().setHomeIntent().start(activity, false);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent vending = shadowOf(app).getNextStartedActivity();
        // Even with two apps matching, the started intent is pinned to the vending package.
        assertEquals("com.ssbq.vending", vending.getPackage());
        // The data extra is a JSON string with params and user_info sections.
        JSONObject data = new JSONObject(vending.getStringExtra("data"));
        // the game key from the host's device parameter
        assertEquals("g1001", data.getJSONObject("params").getString("big_r_game_id"));
        // a client code, which only the passport token gets, and the player's nick
        assertTrue(data.getJSONObject("user_info").getString("a_code").startsWith("cc"));
        assertTrue(vending.getStringExtra("user_nick").startsWith("dllplayer"));
    }

    @Test
    public void eachActionType() throws Exception {
        launch("toast", new JSONObject().put("prompt", "福利已发放"));
        // The toast action shows its prompt as the latest toast.
        assertEquals("福利已发放", ShadowToast.getTextOfLatestToast());

        launch("popup", new JSONObject().put("title", "活动").put("prompt", "活动开始了").put("positive_text", "好的"));
        // The popup action shows a ConfirmDialog. It is dismissed, so later dialog checks see only
        // new dialogs.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof ConfirmDialog && popup.isShowing());
        popup.dismiss();

        launch("outer_link", new JSONObject().put("url", "https://example.invalid/news"));
        // An outer link starts an ACTION_VIEW intent whose data is the given URL.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.invalid/news", browser.getDataString());

        // app: without the vending app the fallback runs; with it, the route starts with the client code
        JSONObject appArgs = new JSONObject().put("action", "com.ssbq.vending.action.ROUTE")
                .put("extra", new JSONObject().put("data", new JSONObject().put("router", "home")));
        launch("app", appArgs);
        // Nothing resolves the route yet, so the model's toast fallback shows its prompt.
        await(() -> "请先安装盒子".equals(ShadowToast.getTextOfLatestToast()));
        installVendingApp();
        // A separate copy of the args is passed, so the second launch does not reuse the
        // JSONObject from the first.
        launch("app", new JSONObject(appArgs.toString()));
        // This is awaited rather than idled, because the route starts only once the client code
        // has arrived.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent vending = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ssbq.vending.action.ROUTE", vending.getAction());
        JSONObject data = new JSONObject(vending.getStringExtra("data"));
        assertTrue(data.getJSONObject("user_info").getString("a_code").startsWith("cc"));
        // The route also carries the player's uid as its own extra.
        assertNotNull(vending.getStringExtra("uid"));

        // the pages last (a shown page keeps the looper busy): the user centre, an inner page
        launch("sdk", new JSONObject().put("url", DllTestSupport.server().domain() + "/page/uc"));
        // The sdk action with the user centre URL shows a UserCenterDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof UserCenterDialog);
        OperateActionImpl.ProtocolSupportModel inner = new OperateActionImpl.ProtocolSupportModel();
        // The inner link is built without launch(), so it has no fallback and no idling.
        inner.parse(new JSONObject().put("action_type", "inner_link")
                .put("action_args", new JSONObject().put("title", "公告").put("url", DllTestSupport.server().domain() + "/page/activity")));
        OperateActionImpl.launchProtocol(activity, inner);
        // The activity is read at once with no await, so the inner link starts OperateActivity
        // within launchProtocol itself.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mivaria.operate.component.OperateActivity", page.getComponent().getClassName());
    }

    @Test
    public void aFailingAppFallbackEndsThere() throws Exception {
        // no vending app: the app action fails, and so does its app fallback, which then stops
        JSONObject appArgs = new JSONObject().put("action", "com.ssbq.vending.action.ROUTE");
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        // The fallback uses the same app route, with its own copy of the args.
        model.parse(new JSONObject().put("action_type", "app").put("action_args", appArgs)
                .put("fallback_type", "app").put("fallback_args", new JSONObject(appArgs.toString())));
        // fallback is a static flag. Clearing it first means that the await below waits for this
        // launch to set it.
        OperateActionImpl.fallback = false;
        // Clearing the calls makes the count below cover only this launch.
        DllTestSupport.server().clearCalls();
        OperateActionImpl.launchProtocol(activity, model);
        await(() -> OperateActionImpl.fallback);
        // The extra looper time would let another fallback round run if the chain went on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // One client-code request and no started activity show that the chain ended after the
        // failed fallback.
        assertEquals(1, DllTestSupport.server().calls("passport/client-code").size());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void anInnerLinkSdkOpenedAgainShowsItsOwnPage() throws Exception {
        // each time: its own url in the user centre, then the wrapped page
        String uc = DllTestSupport.server().domain() + "/page/uc";
        // The same model is launched twice, so the second round must show the right page again
        // rather than keep the first round's state.
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(new JSONObject().put("action_type", "inner_link_sdk").put("action_args", new JSONObject()
                .put("title", "活动").put("url", uc).put("wrapUrl", DllTestSupport.server().domain() + "/page/activity")));
        for (int i = 0; i < 2; i++) {
            OperateActionImpl.launchProtocol(activity, model);
            // The wrapped page starts as an activity. It is taken off the queue, so the next
            // round's await waits for a new one.
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            shadowOf(app).getNextStartedActivity();
            Dialog page = ShadowDialog.getLatestDialog();
            // The dialog's pageUrl is the user centre URL, not the wrap URL.
            assertEquals(uc, ((UserCenterDialog) page).pageUrl);
            // Dismissed, so that the latest dialog in the next round is the new one.
            page.dismiss();
        }
    }

    @Test
    public void theOneInstalledVendingAppIsTheTarget() throws Exception {
        // a single vending app, which is not the host: the route targets it and carries the player
        installVendingApp();
        // Only the vending app resolves the route here, so no choice between apps is involved.
        new ImplVendingAppAction().setHomeIntent().start(activity, false);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent vending = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ssbq.vending", vending.getPackage());
        assertTrue(vending.getStringExtra("user_nick").startsWith("dllplayer"));
    }

    @Test
    public void aDownloadPromptWithAShortColourShows() throws Exception {
        // the box config's download tips, with a colour in its short form
        ImplOpeProvider.getInstance().getConfigModel().vendingApp.downloadModel.downloadModel.tips =
                "安装盒子领<font color='#f60'>福利</font>";
        // The download action takes no args; its text comes from the config model set just above.
        launch("download", new JSONObject());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PromptDialog && prompt.isShowing());
    }

    @Test
    public void afterAUserSwitchAFailedCodeRequestGivesNoOldCode() throws Exception {
        // Clears the cached code, its uid and its expiry, so the first fetch has to ask the
        // server.
        ImplPlatformCodeProvider.code = null;
        ImplPlatformCodeProvider.preUid = "";
        ImplPlatformCodeProvider.expireAt = 0;
        List<AlResult<String>> got = new ArrayList<>();
        // The result comes through the callback, so each step awaits the list's size.
        ImplPlatformCodeProvider.fetchClientCode(got::add);
        await(() -> got.size() == 1);
        assertTrue(got.get(0).data().startsWith("cc"));
        // another player whose session the server no longer accepts
        ImplOpeProvider.getInstance().getUserModel().uid = "another";
        ImplOpeProvider.getInstance().getUserModel().majorToken = "expired";
        ImplPlatformCodeProvider.fetchClientCode(got::add);
        await(() -> got.size() == 2);
        // The third result is the one checked. A code cached for the first player would show there
        // as a success.
        ImplPlatformCodeProvider.fetchClientCode(got::add);
        await(() -> got.size() == 3);
        // a failure, not the first player's code
        assertFalse(got.get(2).data(), got.get(2).success());
    }
}
