/*
 * Robolectric tests for the vending app action and for action dispatch, run against a stub operate
 * server that DllTestSupport resets before and after each test. Each test starts from a logged-in
 * activity with the server's layer_popup_off state set. It then drives VendingAppAction,
 * DLLProvider's writeAuthCode call or OperateActionImpl, and checks the intents started, the
 * dialogs shown, the ZIP comment written into a downloaded APK, or the server calls recorded.
 * Tests that reroute server calls put the default routes back with registerAll in a finally block.
 */
package com.mivaria.operate.action;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.click;
import static com.mivaria.operate.account.AccountTestSupport.dialogNamed;
import static com.mivaria.operate.account.AccountTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.ViewGroup;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.dll.DLLProvider;
import com.mivaria.operate.dll.DllTestSupport;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.WebkitDownloader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.operate.OperateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The host's vending app action (quit popup, anti-addiction, coupons, ...): launched with the
 * player's client code when installed, downloaded with the client code written in when not; a
 * game whose APK carries the written code logs in by package.
 */
@RunWith(RobolectricTestRunner.class)
public class VendingJobsTest {
    /**
     * Logged-in activity from DllTestSupport, replaced before each test; the vending action is
     * always started from it.
     */
    private Activity activity;
    /**
     * The Robolectric application: its shadow records started activities, and its package manager
     * is given resolve routes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the shared stub server and SDK state, so one test's routes, calls and login do
        // not carry into the next.
        DllTestSupport.reset();
        // the SDK's directory (downloads go there) is kept from an earlier test's app
        if (AlContext.options != null) {
            AlContext.options.mainDirPath = null;
        }
        // Set before loggedIn, so the login that follows already sees this server state.
        DllTestSupport.server().state.put("layer_popup_off", Boolean.TRUE);
        activity = DllTestSupport.loggedIn();
        // Drops activities started during login, so getNextStartedActivity in a test sees only
        // what the action itself starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // Resets again after the test, so state changed here does not reach other test classes.
        DllTestSupport.reset();
    }

    @Test
    public void installedVendingAppIsLaunchedWithTheClientCode() throws Exception {
        // Registers an activity in the vendor package for the route action. The action therefore
        // finds the vending app installed and launches it instead of offering a download.
        ResolveInfo route = new ResolveInfo();
        route.activityInfo = new ActivityInfo();
        route.activityInfo.packageName = PlatformHelper.vendorPackage;
        route.activityInfo.name = "com.ssbq.vending.RouteActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(PlatformHelper.routeAction), route);

        // await polls until some activity start is recorded, so the check does not depend on when
        // startOrDownload launches it.
        new VendingAppAction().setHomeIntent().setExternalTrace("quit").startOrDownload(activity);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlatformHelper.routeAction, started.getAction());
        // The data extra is JSON: router names the target page, and user_info.a_code carries the
        // player's client code, which from this stub server starts with "cc".
        JSONObject data = new JSONObject(started.getStringExtra("data"));
        assertEquals("home", data.getString("router"));
        assertTrue(data.getJSONObject("user_info").getString("a_code").startsWith("cc"));
        // The trace passed as "quit" arrives with an "sdk-" prefix.
        assertEquals("sdk-quit", started.getStringExtra("intent_external_trace"));
    }

    @Test
    public void missingVendingAppIsDownloadedWithTheClientCodeAndInstalled() throws Exception {
        // No resolve route is registered in this test, so the vending app counts as missing and
        // the download dialog appears.
        new VendingAppAction().setHomeIntent().startOrDownload(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof VendingAppDownloadDialog);
        // Taps the download button; the status dialog then follows the download until it shows its
        // install button.
        click(findText(ShadowDialog.getLatestDialog(), "立即下载"));

        await(() -> ShadowDialog.getLatestDialog() instanceof VADStatueDialog
                && findText(ShadowDialog.getLatestDialog(), "立即安装") != null);
        Dialog status = ShadowDialog.getLatestDialog();
        click(findText(status, "立即安装"));

        // Tapping install starts an ACTION_VIEW intent for the downloaded package.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The projection maps the download URL to the path where the APK was saved, so the test
        // can open that same file.
        File apk = new File(WebkitDownloader.getProjection(DllTestSupport.server().domain() + "/files/vending.apk").filepath());
        try (ZipFile zip = new ZipFile(apk)) {
            // The client code is written into the APK's ZIP comment, as JSON under authCode.
            assertTrue(new JSONObject(zip.getComment()).getString("authCode").startsWith("cc"));
        }
    }

    @Test
    public void theCodeWrittenIntoADownloadedGameLogsItInByPackage() throws Exception {
        // a game's APK the SDK downloaded: the player's client code is written in
        File apk = new File(app.getCacheDir(), "game.apk");
        // A ZIP with one empty entry is a valid archive, which writeAuthCode can then give a
        // comment.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
        }
        AtomicBoolean written = new AtomicBoolean();
        // writeAuthCode fetches a client code and writes it into the file named by
        // downloadFilePath; the callback only marks that it finished.
        new DLLProvider().invoke(new IOperate.Args("writeAuthCode").callback(r -> written.set(true))
                .args(new JSONObject().put("downloadFilePath", apk.getPath())));
        await(written::get);
        // The current uid, compared after the package login to show that the same account comes
        // back.
        String uid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();

        // installed, it is the app's own APK; with package login on, a login asked for before the
        // SDK is ready goes silent
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Logging out first means the next login cannot reuse the kept session.
        ApiAccount.logout();
        OperateProvider.getInstance().getConfigModel().login.packageLogin = true;
        // With ready set to false, login takes the path used before the SDK has finished starting.
        OperateProvider.getInstance().ready = false;
        AccountTestSupport.Result result = new AccountTestSupport.Result();
        TheeOperate.login(activity, result);
        // The account selector still appears, and tapping the first row of its list completes the
        // login.
        await(() -> dialogNamed("AccountSelectorDialog") != null);
        click(((ViewGroup) dialogNamed("AccountSelectorDialog").findViewById(
                Res.id("thee_ope_account_selector_ll"))).getChildAt(0));
        await(() -> Boolean.TRUE.equals(result.success));

        // The client-login request carries the "cc" code read from the APK.
        assertTrue(DllTestSupport.server().last("passport/client-login").param("code").startsWith("cc"));
        assertEquals(uid, OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid());
        // the impl comes up for the player (and is done with its requests)
        DLLHelper helper = OperateProvider.getInstance().getDllHelper();
        // Awaited so that the test does not end while the impl is still starting.
        await(() -> helper.initStatus == 0 && helper.implStatus == 0);
    }

    @Test
    public void aRefusedClientCodeIsReportedAsAFailure() throws Exception {
        // the server refuses the client code: nothing is written, and the caller is told so
        File apk = new File(app.getCacheDir(), "game.apk");
        // Only for this test, client-code requests answer with a 500 failure.
        DllTestSupport.server().route("passport/client-code", call -> OperateServer.Reply.fail(500, "busy"));
        try {
            AtomicReference<Object> answer = new AtomicReference<>();
            new DLLProvider().invoke(new IOperate.Args("writeAuthCode").callback(answer::set)
                    .args(new JSONObject().put("downloadFilePath", apk.getPath())));
            await(() -> answer.get() != null);
            // The caller gets an AlResult whose success() is false, rather than getting no answer.
            assertTrue(answer.get() instanceof AlResult);
            assertFalse(((AlResult<?>) answer.get()).success());
        } finally {
            // Puts the default routes back, so later tests get client codes again.
            DllTestSupport.server().registerAll();
        }
    }

    @Test
    public void aDownloadThatCannotStartCanBeTriedAgain() throws Exception {
        // a plain file stands where the download's temp folder goes
        File folder = new File(WebkitDownloader.getProjection(DllTestSupport.server().domain() + "/files/vending.apk")
                .tempFilepath()).getParentFile();
        // Removes whatever is at the temp folder's path and creates an empty file there, so the
        // downloader cannot make the folder and the download cannot start.
        ApiVendingDownload.deleteRecursively(folder);
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        try {
            new VendingAppAction().setHomeIntent().startOrDownload(activity);
            await(() -> ShadowDialog.getLatestDialog() instanceof VendingAppDownloadDialog);
            click(findText(ShadowDialog.getLatestDialog(), "立即下载"));
            // After the failed start, the status dialog shows the download button again, so the
            // download can be retried.
            await(() -> ShadowDialog.getLatestDialog() instanceof VADStatueDialog
                    && findText(ShadowDialog.getLatestDialog(), "立即下载") != null);
            click(findText(ShadowDialog.getLatestDialog(), "立即下载"));   // tried again

            // The retry fails in the same way, and the latest toast is the storage read/write
            // error.
            assertEquals("文件读写失败，请检查存储空间", ShadowToast.getTextOfLatestToast());
        } finally {
            // Removes the blocking file, so later downloads can create the folder.
            folder.delete();
        }
    }

    @Test
    public void innerLinkSdkKeepsTheUserCentreUrl() throws Exception {
        String uc = DllTestSupport.server().domain() + "/page/uc";
        // An inner_link_sdk action under key k1, with a user-centre url and a different wrapUrl.
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(new JSONObject().put("key", "k1").put("action_type", "inner_link_sdk").put("action_args",
                new JSONObject().put("url", uc).put("wrapUrl", DllTestSupport.server().domain() + "/page/activity")));
        OperateActionImpl.startProtocol(activity, model);
        // Idles the main looper for 200 ms, so the UI work posted by the first start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // the same action asked for again opens the user centre at its own url
        OperateActionImpl.dispatchByKey("k1", null);
        // The dialog must hold the url argument, not the wrapUrl.
        assertEquals(uc, ((UserCenterDialog) ShadowDialog.getLatestDialog()).pageUrl);
        // Lets the dialog's queued work run before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void aFailingAppFallbackIsTriedOnce() throws Exception {
        // no vending app installed: the route fails, and so does its fallback to the same route
        JSONObject appArgs = new JSONObject().put("action", PlatformHelper.routeAction);
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(new JSONObject().put("action_type", "app").put("action_args", appArgs)
                .put("fallback_type", "app").put("fallback_args", new JSONObject(appArgs.toString())));
        // Clears recorded calls, so the counts below include only this action's client-code
        // requests.
        DllTestSupport.server().clearCalls();
        OperateActionImpl.startProtocol(activity, model);

        // One client code for the route and one for its fallback.
        await(() -> DllTestSupport.server().calls("passport/client-code").size() >= 2);
        // time for a fallback of the fallback to ask for another code (unmended: ~10 more here)
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 100 ms looper time and 50 ms real time give any further fallback the
            // chance to request another code.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Exactly two requests: the fallback is not followed by a fallback of its own.
        assertEquals(2, DllTestSupport.server().calls("passport/client-code").size());
    }

    @Test
    public void aVersionNameWithASuffixComparesByItsNumbers() {
        // The "-beta" suffix does not stop the numeric comparison: 1.3.0 against 1.3.1 gives a
        // negative result.
        assertTrue(OperateActionImpl.compareVersion("1.3.0-beta", "1.3.1") < 0);
    }
}
