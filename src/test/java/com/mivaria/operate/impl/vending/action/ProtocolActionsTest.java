package com.mivaria.operate.impl.vending.action;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.mivaria.operate.impl.support.app.ConfirmDialog;

import org.json.JSONObject;

import java.time.Duration;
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
    private Activity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DllTestSupport.reset();
        DllTestSupport.server().state.put("layer_popup_off", Boolean.TRUE);
        activity = DllTestSupport.loggedIn();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        DllTestSupport.reset();
    }

    private void launch(String type, JSONObject args) throws Exception {
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(new JSONObject().put("action_type", type).put("action_args", args)
                .put("fallback_type", "toast").put("fallback_args", new JSONObject().put("prompt", "请先安装盒子")));
        OperateActionImpl.launchProtocol(activity, model);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void installVendingApp() {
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
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.ssbq.vending.action.ROUTE"), other);
        new ImplVendingAppAction().setHomeIntent().start(activity, false);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent vending = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ssbq.vending", vending.getPackage());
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
        assertEquals("福利已发放", ShadowToast.getTextOfLatestToast());

        launch("popup", new JSONObject().put("title", "活动").put("prompt", "活动开始了").put("positive_text", "好的"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof ConfirmDialog && popup.isShowing());
        popup.dismiss();

        launch("outer_link", new JSONObject().put("url", "https://example.invalid/news"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.invalid/news", browser.getDataString());

        // app: without the vending app the fallback runs; with it, the route starts with the client code
        JSONObject appArgs = new JSONObject().put("action", "com.ssbq.vending.action.ROUTE")
                .put("extra", new JSONObject().put("data", new JSONObject().put("router", "home")));
        launch("app", appArgs);
        await(() -> "请先安装盒子".equals(ShadowToast.getTextOfLatestToast()));
        installVendingApp();
        launch("app", new JSONObject(appArgs.toString()));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent vending = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ssbq.vending.action.ROUTE", vending.getAction());
        JSONObject data = new JSONObject(vending.getStringExtra("data"));
        assertTrue(data.getJSONObject("user_info").getString("a_code").startsWith("cc"));
        assertNotNull(vending.getStringExtra("uid"));

        // the pages last (a shown page keeps the looper busy): the user centre, an inner page
        launch("sdk", new JSONObject().put("url", DllTestSupport.server().domain() + "/page/uc"));
        await(() -> ShadowDialog.getLatestDialog() instanceof UserCenterDialog);
        OperateActionImpl.ProtocolSupportModel inner = new OperateActionImpl.ProtocolSupportModel();
        inner.parse(new JSONObject().put("action_type", "inner_link")
                .put("action_args", new JSONObject().put("title", "公告").put("url", DllTestSupport.server().domain() + "/page/activity")));
        OperateActionImpl.launchProtocol(activity, inner);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mivaria.operate.component.OperateActivity", page.getComponent().getClassName());
    }
}
