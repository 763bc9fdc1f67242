package com.mivaria.operate.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.main.HackQuickLogin;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.network.NetworkContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.com.chinatelecom.account.sdk.CtAuth;
import stubs.operate.AccountRoutes;
import stubs.operate.ExtRoutes;
import stubs.operate.OperateServer;

/**
 * Test helpers for the account part: the stand-in server, SDK init on a fresh activity, the
 * login result, waiting on the main looper, and finding/clicking views by text.
 */
public final class AccountTestSupport {
    /**
     * A fixed ID number; adult() passes it to setRealName.
     */
    public static final String ADULT_ID = "110101199001011234";

    private AccountTestSupport() {
    }

    /** The result a login listener got. */
    public static class Result implements TheeDataListener<TheeUser> {
        public Boolean success;
        public int code;
        public String message;
        public TheeUser user;

        @Override
        public void onResult(boolean success, int code, String message, TheeUser data) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.user = data;
        }
    }

    public static OperateServer server() {
        // Each call points AlContext and the shared server at the current test's application,
        // because every test gets a new one.
        AlContext.context = RuntimeEnvironment.getApplication();
        return OperateServer.shared().pointAt(RuntimeEnvironment.getApplication());
    }

    /** A platform account the server knows, already real-name verified as an adult. */
    public static AccountRoutes.Account adult(String username, String password, String phone) {
        // password or phone may be null; SMS-only accounts pass no password, and password accounts
        // pass no phone.
        AccountRoutes.Account account = AccountRoutes.addAccount(server(), username, password, phone);
        ExtRoutes.setRealName(server(), account.uid, "张三", ADULT_ID);
        return account;
    }

    /** Clears what the process keeps between tests (the SDK's singletons and statics). */
    public static void reset() {
        // first: classes that keep the API address read it when they load
        server().clearCalls();
        // answers still on their way belong to the test that ended: they are not delivered
        if (NetworkContext.requestQueue != null) {
            // The predicate matches every request, so nothing is kept by tag.
            NetworkContext.requestQueue.cancelAll(request -> true);
        }
        // the device agrees to the protocols again in each test (its preferences are new)
        server().state.remove("agreed_devices");
        // These singletons outlive the test. Clearing their listeners keeps callbacks from
        // reaching an ended test's Result.
        Login login = Login.getInstance();
        login.loginOn = false;
        login.listener = null;
        login.messageHandler = null;
        LoginPresenter presenter = LoginPresenter.getInstance();
        presenter.listener = null;
        presenter.currentAccount = null;
        presenter.currentUserInfo = null;
        presenter.registering = false;
        OperateProvider provider = OperateProvider.getInstance();
        provider.getUserProvider().reset();
        provider.getUserProvider().deleteObservers();
        provider.getTempUserProvider().clear();
        // Both flags go back to false, so startOperate's wait on isReady passes only after the new
        // init.
        provider.ready = false;
        provider.initDone = false;
        TheeOperate.userListener = null;
        LoginNonPassword.INSTANCE.initialized = false;
        LoginNonPassword.INSTANCE.impl = null;
        HackQuickLogin.maskedPhone = "";
        // No SIM phone is set unless a test sets one, as the one-key login test does.
        GenAuthnHelper.setSimPhone(null);
        CtAuth.setSimPhone(null);
    }

    /** Inits the SDK on a new activity (agreeing to the init protocol) and waits until it is ready. */
    public static Activity startOperate() throws InterruptedException {
        // Written before init, so the heartbeat address points at the test server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sdk_anti_url", server().domain() + "/heartbeat").commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TheeOptions options = new TheeOptions.Builder(activity).setGameId("g1001").build();
        final boolean[] done = new boolean[1];
        TheeOperate.init(activity, options, (success, code, message) -> {
            // Throwing from the callback fails the test inside await instead of waiting out the 10
            // s.
            if (!success) throw new AssertionError("init failed: " + code + " " + message);
            done[0] = true;
        });
        await(() -> {
            // The protocol dialog is agreed whenever it is on top. Both the callback and the
            // provider's ready state must hold.
            clickTextIfShown("同意");
            return done[0] && OperateProvider.getInstance().isReady();
        });
        return activity;
    }

    /** Starts a login and waits for the login dialog (agreeing to the login protocol). */
    public static Dialog login(Activity activity, Result result) throws InterruptedException {
        TheeOperate.login(activity, result);
        await(() -> {
            clickTextIfShown("同意");
            // Either the dialog shows or the login ends without it; the second case is turned into
            // a failure.
            return dialogNamed("LoginDialog") != null || result.success != null;
        });
        if (result.success != null) {
            throw new AssertionError("login ended without the dialog: " + result.success + " " + result.code + " " + result.message);
        }
        return dialogNamed("LoginDialog");
    }

    /** Waits for the named dialog, agreeing to the protocols on the way. */
    public static Dialog awaitDialog(String simpleName) throws InterruptedException {
        await(() -> {
            clickTextIfShown("同意");
            return dialogNamed(simpleName) != null;
        });
        return dialogNamed(simpleName);
    }

    public static Dialog dialogNamed(String simpleName) {
        // Only the newest dialog counts, so a named dialog under a newer one reads as absent.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getClass().getSimpleName().equals(simpleName) ? d : null;
    }

    /** Idles the main looper (moving the clock on) until the condition holds, at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round moves the looper clock 100 ms, so delayed posts run even though the
            // deadline is wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; dialog on top: " + ShadowDialog.getLatestDialog());
            }
            Thread.sleep(20);
        }
    }

    /** A visible view in the tree whose text is the given text. */
    public static View findText(View root, String text) {
        // A hidden view and everything under it are skipped.
        if (root.getVisibility() != View.VISIBLE) return null;
        // EditTexts are left out, so typed text equal to a label is never matched. contentEquals
        // also matches styled text.
        if (root instanceof TextView && !(root instanceof EditText) && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                // The search is depth-first and returns the first match in child order.
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View findText(Dialog dialog, String text) {
        return findText(dialog.getWindow().getDecorView(), text);
    }

    private static void clickTextIfShown(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View v = findText(d, text);
            if (v != null) click(v);
        }
    }

    /** Clicks after the double-click guard interval. */
    public static void click(View view) {
        // Moving the clock 600 ms first keeps the click from being dropped by the double-click
        // guard, even right after the previous click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick returns false when no click listener ran.
        if (!view.performClick()) {
            throw new AssertionError("not clickable: " + view);
        }
        // Runs whatever the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickText(Dialog dialog, String text) {
        View v = findText(dialog, text);
        if (v == null) throw new AssertionError("no view with text " + text + " in " + dialog);
        click(v);
    }
}
