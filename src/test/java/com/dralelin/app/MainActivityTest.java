/*
 * Robolectric tests of the host app covering five flows. The launcher splash must hand over to
 * MainActivity with its cover and web page. SDK init must reach the login dialog once the protocol
 * is agreed. The back key must open a quit confirmation. Init must fail when the asset config
 * lacks a domain. The page bridge must report the battery level. Account and SDK state is reset
 * around every test, so dialogs, singletons and server answers of one test never reach the next.
 */
package com.dralelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.QUICKSplashActivity;
import com.dralelin.sdk.SdkTestSupport;
import com.dralelin.sdk.utils.AimiResourceUtil;
import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.provider.OperateProvider;
import com.quicksdk.QuickSDK;
import com.quicksdk.utility.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Under the Robolectric runner the tests move the main looper themselves, with idle and idleFor,
 * and wait for dialogs through AccountTestSupport.await.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // the operate SDK's stand-in server, and the operate SDK's state of the previous test cleared
        AccountTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a failed assertion, so a broken test does not leave SDK singletons set
        // for the next one.
        SdkTestSupport.reset();
        AccountTestSupport.reset();
    }

    @Test
    public void launcherSplashOpensMainActivityWithCoverAndPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the Application named in the manifest; this pins it to
        // BaseApplication.
        assertTrue(app instanceof BaseApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry must be the splash, not MainActivity.
        assertEquals(QUICKSplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(QUICKSplashActivity.class, launch).setup().get();
        // Runs main-looper work due within one simulated second, so whatever the splash scheduled
        // in that window has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric records started activities instead of opening them, so the next line builds
        // MainActivity itself from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // setup drives the activity through create, start and resume, so its views are in place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View cover = main.findViewById(AimiResourceUtil.getId(main, "rl_bg_image"));
        WebView page = main.findViewById(AimiResourceUtil.getId(main, "mWebview"));
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        // The androidObject bridge must be installed, since pageReadsBatteryLevel and the page's
        // scripts call it.
        assertNotNull(shadowOf(page).getJavascriptInterface("androidObject"));
    }

    @Test
    public void sdkInitSucceedsOnceTheProtocolIsAgreedAndAsksForLogin() throws Exception {
        // Built without an intent, so init runs straight from MainActivity, with no splash.
        Robolectric.buildActivity(MainActivity.class).setup();

        // the channel settings reached DralelinSdk (numeric meta-data as text) and the stand-in
        assertEquals("1001", DralelinSdk.getInstance().getCurrChannel());
        assertEquals("game3387", DralelinSdk.getInstance().getCurrChannelName());
        // AppConfig must report the same channel name as DralelinSdk.
        assertEquals("game3387", AppConfig.getInstance().getConfigValue("channel"));
        // the channel's init shows its protocol; agreed, init succeeds (code 1) and the login opens
        AccountTestSupport.await(() -> AccountTestSupport.dialogNamed("ProtocolDialog") != null);
        AccountTestSupport.clickText(AccountTestSupport.dialogNamed("ProtocolDialog"), "同意");
        AccountTestSupport.await(() -> AccountTestSupport.dialogNamed("LoginDialog") != null);
        // Checked only after the login dialog shows, so the awaits above also cover the
        // asynchronous part of init.
        assertTrue(OperateProvider.getInstance().isInitDone());
        // No toast at all, since a failed init shows one, as initFailsWithoutDomain expects.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyAsksWhetherToQuit() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back is pressed only once the login dialog is up, so the quit prompt is checked over an
        // initialised session.
        AccountTestSupport.await(() -> AccountTestSupport.dialogNamed("ProtocolDialog") != null);
        AccountTestSupport.clickText(AccountTestSupport.dialogNamed("ProtocolDialog"), "同意");
        AccountTestSupport.await(() -> AccountTestSupport.dialogNamed("LoginDialog") != null);

        View window = main.getWindow().getDecorView();
        // A down then an up event, as for a real key press; the decor view passes both to the
        // activity.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Looks at the newest dialog only, since the login dialog opened earlier can still be
        // showing under it.
        AccountTestSupport.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && AccountTestSupport.findText(ShadowDialog.getLatestDialog(), "确定要退出游戏吗？") != null);
        // Back must only ask, not finish the activity.
        assertTrue(!main.isFinishing());
    }

    @Test
    public void initFailsWithoutDomain() throws Exception {
        // This subclass serves an aimi_sdk.json with an appid but no domain.
        Robolectric.buildActivity(NoDomainActivity.class).setup();
        // Unlike idleFor, idle runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();

        // A failed init stores neither version info nor an init notifier.
        assertEquals(null, DralelinSdk.getInstance().getSDKVersionInfo());
        assertEquals(null, QuickSDK.getInstance().getInitNotifier());
        // The player learns of the failure through a toast.
        assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageReadsBatteryLevel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = main.findViewById(AimiResourceUtil.getId(main, "mWebview"));
        MainActivity.JavaScriptInterface bridge =
                (MainActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("androidObject");
        // no battery state known yet
        assertEquals("0", bridge.getBattery());

        // The asserted value is the level as a percentage of the scale: 44 of 50 is 88.
        main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 44).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals("88", bridge.getBattery());
    }

    /**
     * MainActivity whose aimi_sdk.json has an appid but no domain.
     */
    public static class NoDomainActivity extends MainActivity {
        /**
         * Built on the first call and cached, so every getAssets call reads the same temporary
         * package.
         */
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            if (assets == null) {
                try {
                    // A one-entry zip in the temporary directory is enough for AssetManager to
                    // read it as a package.
                    Path apk = Files.createTempFile("assets", ".apk");
                    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
                        // Entries under assets/ are what AssetManager serves, so this path makes
                        // the file the activity's aimi_sdk.json.
                        zip.putNextEntry(new ZipEntry("assets/aimi_sdk.json"));
                        zip.write("{\"appid\":\"10086\"}".getBytes(StandardCharsets.UTF_8));
                        zip.closeEntry();
                    }
                    // Reflection builds an AssetManager and adds the temporary package as an asset
                    // path.
                    assets = AssetManager.class.getConstructor().newInstance();
                    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.toString());
                } catch (Exception e) {
                    // getAssets can't throw checked exceptions, so any failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
            return assets;
        }
    }
}
