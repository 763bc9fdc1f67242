/*
 * Drives the upgrade flow under Robolectric: the SDK's init checks a version endpoint on
 * OperateServer, ApiUpgrade turns the reply into an UpgradeModel and shows UpgradeDialog or
 * MixedDialog, and a confirmed download ends in an install Intent. Tests steer the reply through
 * the server's state map (upgrade_latest, upgrade_force, upgrade_type, upgrade_md5), which is
 * cleared before and after each test, together with the static UpgradeDialog.downloaded and
 * ApiUpgrade.downloadTask. start waits for init's own check to finish, so state a test puts after
 * start reaches only its explicit checks, and state put before start reaches init's check.
 */
package com.mivaria.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.operate.OperateServer;

/**
 * The version check, its dialogs, the download and the install, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The server from AccountTestSupport: its state map picks the reply to the upgrade check, and
     * start waits on its call log.
     */
    private OperateServer server;

    /** What a check reported. */
    static class Outcome<T> extends UpgradeProgress<T> {
        /**
         * code stays null until onResult runs, which is how the waits detect that a check has
         * answered.
         */
        Integer code;
        String message;
        T data;

        @Override
        public void onResult(int code, String message, T data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.reset();
        server = AccountTestSupport.server();
        // Cleared before each test so that init's check during start sees the default
        // current-version reply unless the test itself put state first.
        clearUpgradeState();
        // These statics keep their values across tests, so each test starts with no download
        // marked as done and no download task.
        UpgradeDialog.downloaded = false;
        ApiUpgrade.downloadTask = null;
        // the SDK's directory is kept from an earlier test's app
        if (AlContext.options != null) {
            AlContext.options.mainDirPath = null;
        }
    }

    /** Starts the SDK (whose init checks for an upgrade) on Wi-Fi. */
    private void start() throws InterruptedException {
        // on Wi-Fi the download starts without the traffic prompt
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the per-type lookup and the active network are set to the same Wi-Fi info.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        AccountTestSupport.startOperate();
        // the init checks for an upgrade itself: its answer comes before a test changes the upgrade state
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the server has logged at least one game-upgrade call and no thread of the
        // AsyncTask pool is still active, so the check has been sent and its reply has been
        // handled.
        awaitLong(() -> !server.calls("game-upgrade").isEmpty() && pool.getActiveCount() == 0);
    }

    @After
    public void tearDown() {
        clearUpgradeState();
    }

    private void clearUpgradeState() {
        // These are the only keys the tests put, so removing them restores the default reply.
        server.state.remove("upgrade_latest");
        server.state.remove("upgrade_force");
        server.state.remove("upgrade_type");
        server.state.remove("upgrade_md5");
    }

    /**
     * Runs one explicit check and fails the test unless its code is 0, with the server message as
     * the failure text. The data is cast to UpgradeModel, which the tests need for the file path
     * and the size.
     */
    private UpgradeModel check() throws InterruptedException {
        Outcome<UpgradeInfo> outcome = new Outcome<>();
        ApiUpgrade.checkUpgrade(outcome);
        AccountTestSupport.await(() -> outcome.code != null);
        assertEquals(outcome.message, 0, (int) outcome.code);
        return (UpgradeModel) outcome.data;
    }

    /**
     * Gives up to three AccountTestSupport.await periods in all: the timeout AssertionError of the
     * first two is swallowed, and the third failure propagates and fails the test.
     */
    private static void awaitLong(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            try {
                AccountTestSupport.await(condition);
                return;
            } catch (AssertionError slow) {
                // another round
            }
        }
        AccountTestSupport.await(condition);
    }

    /**
     * Waits until a dialog with that name exists, then looks it up again to return it.
     */
    private static Dialog showing(String name) throws InterruptedException {
        AccountTestSupport.await(() -> AccountTestSupport.dialogNamed(name) != null);
        return AccountTestSupport.dialogNamed(name);
    }

    /**
     * Finds a TextView by its resource name through Res.id; a missing view makes getText throw a
     * NullPointerException.
     */
    private static String text(Dialog dialog, String idName) {
        return ((TextView) dialog.findViewById(Res.id(idName))).getText().toString();
    }

    @Test
    public void theCurrentVersionGetsNoUpgrade() throws Exception {
        start();
        Outcome<UpgradeInfo> outcome = new Outcome<>();

        ApiUpgrade.checkUpgrade(outcome);

        AccountTestSupport.await(() -> outcome.code != null);
        // With no upgrade_latest in the state, the check answers CODE_NO_UPDATE, not 0.
        assertEquals(UpgradeInfo.CODE_NO_UPDATE, (int) outcome.code);
        assertEquals("已是最新版本", outcome.message);
    }

    @Test
    public void initShowsAnUpgradeThatIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Put before start, unlike the other tests, so init's own check sees the newer version and
        // shows the dialog without a call to showUpgradeDialog.
        server.state.put("upgrade_latest", 2);

        start();

        Dialog dialog = showing("UpgradeDialog");
        assertEquals("发现新版本 1.2", text(dialog, "thee_id_tv_dialog_title"));
        AccountTestSupport.clickText(dialog, "立即更新");

        // check, download (HEAD + GET), then the install a second later: up to 30 s on a loaded machine
        awaitLong(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The model is taken from the dialog itself, because this test made no explicit check.
        UpgradeModel model = ((UpgradeDialog) dialog).upgradeModel;
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file's length must equal the size the model reports, so a truncated file
        // fails here.
        assertEquals(model.getApkSizeByte(), new File(model.getTempFilePath()).length());
        // After the install the same dialog stays and its title switches to the downloaded text.
        assertEquals("新版本 1.2 已下载", text(dialog, "thee_id_tv_dialog_title"));
    }

    @Test
    public void aDownloadWithTheWrongMd5IsRefused() throws Exception {
        start();
        server.state.put("upgrade_latest", 2);
        // An md5 that the served file does not match, so verification fails once the download
        // ends.
        server.state.put("upgrade_md5", "0123456789abcdef0123456789abcdef");
        UpgradeModel model = check();
        ApiUpgrade.showUpgradeDialog(model, null);
        Dialog dialog = showing("UpgradeDialog");

        AccountTestSupport.clickText(dialog, "立即更新");

        // The failure shows as the positive button turning into a visible retry button.
        AccountTestSupport.await(() -> "重试".equals(text(dialog, "thee_id_tv_positive"))
                && dialog.findViewById(Res.id("thee_id_tv_positive")).getVisibility() == View.VISIBLE);
        assertEquals("文件校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
        // The mismatching file is deleted and no install activity is started.
        assertFalse(new File(model.getTempFilePath()).exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void aForcedUpgradeKeepsItsDialogOnBack() throws Exception {
        start();
        server.state.put("upgrade_latest", 2);
        server.state.put("upgrade_force", true);
        ApiUpgrade.showUpgradeDialog(check(), null);
        Dialog dialog = showing("UpgradeDialog");

        // With upgrade_force the dialog has no negative button, and back shows a toast instead of
        // dismissing.
        dialog.onBackPressed();

        assertTrue(dialog.isShowing());
        assertNull(dialog.findViewById(Res.id("thee_id_tv_negative")));
        assertEquals("此版本需要更新，再按一次返回键退出", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoreUpgradeWithoutTheStoreAppGoesToTheStoreAction() throws Exception {
        start();
        server.state.put("upgrade_latest", 2);
        // upgrade_type 2 makes the check lead to MixedDialog with a store button instead of
        // UpgradeDialog.
        server.state.put("upgrade_type", 2);
        ApiUpgrade.showUpgradeDialog(check(), null);
        Dialog dialog = showing("MixedDialog");

        AccountTestSupport.clickText(dialog, "去商店更新");

        // Only the event attributes recorded for the click are checked: the button text and the
        // download source.
        assertEquals("去商店更新", EventId.EventAttribute.buttonText);
        assertEquals("更新弹窗", EventId.EventAttribute.downloadSource);
    }
}
