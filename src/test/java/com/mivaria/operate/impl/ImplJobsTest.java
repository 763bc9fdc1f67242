/*
 * Drives the game-tool bridge returned by newImplNative the way the user centre page does: each
 * JSON call names a tool method and its params. Results are read from the synchronous answer and
 * from the javascript: callbacks loaded in the page. Each test starts from a logged-in activity
 * whose content holds a hidden AlWebView acting as the page. The DllTestSupport server records
 * requests such as tool-speedupSave and tool-clickerSave. The tests cover the floating window,
 * saving the speed rate, clicker schemes, and the screenshot control and preview dialogs.
 */
package com.mivaria.operate.impl;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.click;
import static com.mivaria.operate.dll.DllTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.dll.DllTestSupport;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.SchemeManage;
import com.mivaria.operate.impl.clicker.ScreenshotControlDialog;
import com.mivaria.operate.impl.clicker.ScreenshotPreviewDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The impl's game tools, driven as the user centre page drives them (the "gameToolNativeApi"
 * bridge): floating window, speed-up, clicker schemes and screenshots.
 */
@RunWith(RobolectricTestRunner.class)
public class ImplJobsTest {
    private Activity activity;
    private AlWebView page;
    private IOperateNative bridge;

    @Before
    public void setUp() throws Exception {
        DllTestSupport.reset();
        activity = DllTestSupport.loggedIn();
        page = new AlWebView(activity);
        // the user centre page: attached (its JS calls run on its handler), not a game view
        page.setVisibility(View.GONE);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(page);
        // The bridge is bound to this page, so its callbacks show up as javascript: URLs loaded in
        // page.webView.
        bridge = OperateProvider.getInstance().getDllHelper().newImplNative(page);
    }

    @After
    public void tearDown() {
        DllTestSupport.reset();
    }

    /** The last script the bridge ran in the page. */
    private String lastJs() {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private JSONObject call(String name, JSONObject params) throws Exception {
        // The answer comes back synchronously as a JSON string, and the main looper is idled
        // afterwards so that any work the call posted has run before the test checks.
        String answer = bridge.invoke(new JSONObject().put("name", name).put("params", params).toString());
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(answer);
    }

    @Test
    public void floatingWindowWhileInBackgroundAndBackToTheGame() throws Exception {
        WebView game = new WebView(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(game);
        // Gives the application info an icon from the SDK's resources before the floating window
        // is built.
        activity.getApplicationInfo().icon = Res.drawable("thee_ope_net_ic_non_default");
        // With overlay permission granted, the switch call reports permission as true.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(call("setFloatWindowSwitch", new JSONObject().put("enabled", true)).getBoolean("permission"));

        // another activity of the app comes and goes: the app is in the background
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the other activity puts the app in the background, and the game
        // WebView is moved out of the content frame into a separate FrameLayout root that is not
        // the activity's decor view.
        other.pause().stop();
        await(() -> game.getParent() != content);
        View container = game.getRootView();
        assertTrue(container instanceof FrameLayout);
        assertNotSame(activity.getWindow().getDecorView(), container);

        // The full-screen button starts an activity to bring the game back; starting the other
        // activity again returns the game view to the content frame.
        click(container.findViewById(Res.id("thee_ope_iv_full_screen")));
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(back);
        other.start();
        await(() -> game.getParent() == content);
    }

    @Test
    public void speedRateIsSavedOnTheServer() throws Exception {
        JSONObject params = new JSONObject().put("onSuccess", "speedOk").put("onFailure", "speedKo")
                .put("rate", new JSONObject().put("speedupRate", 2.0).put("isSpeedUp", true));
        // The save request sends the rate 2.0 as "2.0", isSpeedUp true as "1", and open as "0".
        call("updateSpeedRate", params);
        await(() -> server().last("tool-speedupSave") != null);

        assertEquals("2.0", server().last("tool-speedupSave").param("rate"));
        assertEquals("1", server().last("tool-speedupSave").param("is_speed_up"));
        assertEquals("0", server().last("tool-speedupSave").param("open"));
        await(() -> lastJs() != null);
        // The first two arguments of the success callback are the strings "true" and "0".
        assertTrue(lastJs().startsWith("javascript:speedOk(\"true\",\"0\","));

        // without the device's native speed engine (none on the JVM) the start fails, saying why
        call("startSpeedup", params);
        await(() -> lastJs().startsWith("javascript:speedKo("));
        assertTrue(lastJs().contains("加速未初始化"));
    }

    @Test
    public void recordSchemeIsSavedAndParsedBack() throws Exception {
        JSONArray spots = new JSONArray().put(new JSONArray("[100,0,10,20]")).put(new JSONArray("[180,1,10,20]"));
        // A type 2 scheme whose time_delay ends in 5 is saved with delaySeconds 5, as checked
        // below.
        call("setScheme", new JSONObject().put("scheme", new JSONObject().put("type", "2")
                .put("display_name", "录制方案1").put("time_delay", "0:0:5").put("spots", spots)));
        call("saveScheme", new JSONObject().put("onSuccess", "saved").put("onFailure", "notSaved"));
        await(() -> lastJs() != null);

        // the record spots travel compressed
        String sent = server().last("tool-clickerSave").param("spots");
        // decompress turns the uploaded spots string back into the JSON array, which must still
        // hold both spots.
        assertEquals(2, new JSONArray(SchemeManage.decompress(sent)).length());
        Scheme saved = GameTool.getInstance().getClicker().getSchemeHolder().getCurrentScheme();
        assertTrue(saved.id > 0);
        assertEquals(2, saved.spots.size());
        // The second value of the second spot, 1, comes back as its action, and the saved scheme
        // holds an id above zero.
        assertEquals(1, saved.spots.get(1).action);
        assertEquals(5, saved.delaySeconds);
        assertTrue(lastJs().startsWith("javascript:saved("));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsTakenAndPreviewed() throws Exception {
        // The test runs in NATIVE graphics mode so drawing produces real pixels, and the white
        // background gives the capture content.
        activity.getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        Dialog control = openScreenshotControl(false);

        click(control.findViewById(Res.id("thee_capture_btn_control")));
        await(() -> ShadowDialog.getLatestDialog() instanceof ScreenshotPreviewDialog);
        Dialog preview = ShadowDialog.getLatestDialog();
        // Choosing to use the preview closes it and reports success through shotOk, the onSuccess
        // name given when the control was opened.
        click(preview.findViewById(Res.id("thee_ope_clicker_preview_use")));

        assertFalse(preview.isShowing());
        await(() -> lastJs() != null);
        assertTrue(lastJs().startsWith("javascript:shotOk("));
    }

    @Test
    public void aSchemesDurationDoesNotLeakIntoNewSchemes() throws Exception {
        call("setScheme", new JSONObject().put("scheme", new JSONObject().put("type", "2")
                .put("spot_ext", new JSONObject().put("single_duration", "12"))
                .put("spots", new JSONArray().put(new JSONArray("[100,0,10,20]")))));
        // This call passes type at the top level with no scheme object and gets back a new scheme,
        // whose spot_ext must not keep the 12 set on the previous scheme.
        JSONObject fresh = call("setScheme", new JSONObject().put("type", 2)).getJSONObject("scheme");
        assertFalse(fresh.getJSONObject("spot_ext").has("single_duration"));
    }

    @Test
    public void firstScreenshotGuideLeavesTheControlOpen() throws Exception {
        Dialog control = openScreenshotControl(true);

        click(control.findViewById(Res.id("thee_capture_btn_guide_start")));
        // The looper is advanced 400 ms so that the delayed steps after the guide's start button
        // have run before the test checks that the control stays open with its capture button
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(control.isShowing());
        assertTrue(control.findViewById(Res.id("thee_capture_btn_control")).isEnabled());
    }

    /** The page's takeScreenshot, on the first capture launch or a later one: the control dialog opens. */
    private Dialog openScreenshotControl(boolean firstLaunch) throws Exception {
        // The first-launch flag is written before takeScreenshot so that the dialog the call opens
        // sees it; true takes the guide path.
        SdkPreference.set(ScreenshotControlDialog.FIRST_CAPTURE_LAUNCH_KEY, firstLaunch);
        call("takeScreenshot", new JSONObject().put("methodNames",
                new JSONObject().put("onSuccess", "shotOk").put("onFailure", "shotKo")).put("url", "about:blank"));
        Dialog control = ShadowDialog.getLatestDialog();
        assertTrue(control instanceof ScreenshotControlDialog);
        return control;
    }
}
