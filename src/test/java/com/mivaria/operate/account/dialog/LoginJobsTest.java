/*
 * Runs each login path of TheeOperate against the shared OperateServer: password, SMS code,
 * one-key through the carrier page and vending-app authorisation. It also covers logout, adding a
 * game account and password reset. setUp resets the statics and inits the SDK on a fresh activity.
 * Each test creates an adult account, opens the login dialog with login(), walks the dialogs by
 * view id or shown text, and waits on the main looper for the AccountSelectorDialog and the
 * listener's Result.
 */
package com.mivaria.operate.account.dialog;

import static com.mivaria.operate.account.AccountTestSupport.adult;
import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.click;
import static com.mivaria.operate.account.AccountTestSupport.clickText;
import static com.mivaria.operate.account.AccountTestSupport.dialogNamed;
import static com.mivaria.operate.account.AccountTestSupport.login;
import static com.mivaria.operate.account.AccountTestSupport.server;
import static com.mivaria.operate.account.AccountTestSupport.startOperate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.account.AccountTestSupport.Result;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.operate.AccountRoutes;
import stubs.operate.OperateServer;

/**
 * The login jobs, from TheeOperate.login through the login dialog to the TheeUser.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private Activity activity;
    /**
     * One listener per test; success stays null until TheeOperate delivers a result, which the
     * assertions use to tell an unfinished login from a failed one.
     */
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        // Reset comes before startOperate so listeners, queued requests and the server's agreed
        // devices left by an earlier test do not reach this init.
        AccountTestSupport.reset();
        activity = startOperate();
    }

    @After
    public void tearDown() {
        AccountTestSupport.reset();
    }

    static void type(Dialog d, String id, String text) {
        ((EditText) d.findViewById(Res.id(id))).setText(text);
    }

    static void commit(Dialog d) {
        // click idles 600 ms first, so these two clicks are not taken as a double click.
        click(d.findViewById(Res.id("thee_ope_account_id_cb_agreement")));
        click(d.findViewById(Res.id("thee_ope_account_id_tv_commit")));
    }

    /** Password page: types, ticks the agreement, commits; waits for the next dialog. */
    static Dialog passwordLogin(Dialog d, String account, String password) throws InterruptedException {
        clickText(d, "密码登录");
        type(d, "thee_ope_account_psw_id_edt_phone", account);
        type(d, "thee_ope_account_psw_id_edt_code", password);
        commit(d);
        // Waiting for any of three dialogs keeps a refused login from timing out; the return is
        // null unless the selector came up.
        await(() -> dialogNamed("AccountSelectorDialog") != null || dialogNamed("ErrorTipsDialog") != null
                || dialogNamed("DeviceVerifyDialog") != null);
        return dialogNamed("AccountSelectorDialog");
    }

    /** Selects the game account in the given row and waits for the login result. */
    static void select(Dialog selector, int row, Result result) throws InterruptedException {
        ViewGroup list = selector.findViewById(Res.id("thee_ope_account_selector_ll"));
        // Rows follow the selector's list order, which is not the order of account.games (see the
        // added-account test).
        click(list.getChildAt(row));
        // Clicking a row finishes the login asynchronously, so this waits until the listener fills
        // result.
        await(() -> result.success != null);
    }

    @Test
    public void passwordLoginGivesTheSelectedGameAccount() throws Exception {
        AccountRoutes.Account account = adult("player01", "abc12345", null);
        Dialog selector = passwordLogin(login(activity, result), "player01", "abc12345");
        select(selector, 0, result);

        assertTrue(result.success);
        AccountRoutes.GameAccount game = account.games.get(0);
        assertEquals(game.account, result.user.getAccount());
        assertEquals(game.token, result.user.getToken());
        assertTrue(TheeOperate.isLogin());
        // The presenter records how the user logged in: password here, onekey and quick in the
        // other paths.
        assertEquals("password", LoginPresenter.getInstance().getLoginType());
    }

    @Test
    public void wrongPasswordShowsTheErrorTips() throws Exception {
        adult("player02", "abc12345", null);
        passwordLogin(login(activity, result), "player02", "wrong");

        Dialog tips = dialogNamed("ErrorTipsDialog");
        assertNotNull(AccountTestSupport.findText(tips, "密码错误，请重新输入"));
        // A null success shows the error dialog came up without any callback to the game.
        assertNull(result.success);
    }

    @Test
    public void smsLoginWithTheIssuedCode() throws Exception {
        // The username is the phone number and no password is set, so this login goes through the
        // SMS code.
        AccountRoutes.Account account = adult("13800000001", null, "13800000001");
        Dialog d = login(activity, result);
        type(d, "thee_ope_account_mobile_id_edt_phone", "13800000001");
        // The agreement is ticked before asking for the code, and the code is typed only after the
        // toast confirms it was sent.
        click(d.findViewById(Res.id("thee_ope_account_id_cb_agreement")));
        click(d.findViewById(Res.id("thee_ope_account_mobile_id_tv_code")));
        await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));

        // Reads the code the server recorded for this phone, the same one a user would receive by
        // SMS.
        type(d, "thee_ope_account_mobile_id_edt_code", AccountRoutes.lastSmsCode(server(), "13800000001"));
        click(d.findViewById(Res.id("thee_ope_account_id_tv_commit")));
        await(() -> dialogNamed("AccountSelectorDialog") != null);
        select(dialogNamed("AccountSelectorDialog"), 0, result);

        assertTrue(result.success);
        assertEquals(account.games.get(0).account, result.user.getAccount());
        assertEquals("13800000001", LoginPresenter.getInstance().getLastLoginAccount());
    }

    @Test
    public void oneKeyLoginThroughTheCarrierPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The SIM operator and the sdk_onekey_cm_* preferences together lead the dialog to offer
        // the one-key option, which the text assertion below checks.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sdk_onekey_cm_id", "300011").putString("sdk_onekey_cm_key", "cmkey").commit();
        // Sets the phone number GenAuthnHelper reports for this SIM; the account below uses the
        // same phone so the server can match it.
        GenAuthnHelper.setSimPhone("13900000002");
        AccountRoutes.Account account = adult("13900000002", null, "13900000002");

        Dialog d = login(activity, result);
        assertNotNull(AccountTestSupport.findText(d, "本机号码一键登录"));
        commit(d);
        // Commit on the one-key tab starts the carrier's GenLoginAuthActivity, which is built here
        // from the started Intent.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GenLoginAuthActivity.class.getName(), page.getComponent().getClassName());
        GenLoginAuthActivity auth = Robolectric.buildActivity(GenLoginAuthActivity.class, page).setup().get();
        // The page masks the middle four digits, so 13900000002 is shown as 139****0002.
        assertEquals("139****0002", auth.numberView.getText().toString());
        auth.privacyBox.setChecked(true);
        auth.loginButton.performClick();

        await(() -> dialogNamed("AccountSelectorDialog") != null);
        select(dialogNamed("AccountSelectorDialog"), 0, result);
        assertTrue(result.success);
        assertEquals(account.games.get(0).account, result.user.getAccount());
        assertEquals("onekey", LoginPresenter.getInstance().getLoginType());
    }

    @Test
    public void logoutTellsTheGameThenLoginAsksAgain() throws Exception {
        adult("player03", "abc12345", null);
        select(passwordLogin(login(activity, result), "player03", "abc12345"), 0, result);
        final boolean[] loggedOut = new boolean[1];
        // Registered after the login, so only the logout below can trigger it.
        TheeOperate.setUserListener(() -> loggedOut[0] = true);

        TheeOperate.logout();
        // logout calls the user listener before returning, so no await is needed before this
        // check.
        assertTrue(loggedOut[0]);
        assertFalse(TheeOperate.isLogin());

        Result again = new Result();
        // A new listener brings the login dialog back; its success stays null because nothing has
        // been chosen yet.
        assertNotNull(login(activity, again));
        assertNull(again.success);
    }

    @Test
    public void selectorAddsAGameAccountAndLogsIntoIt() throws Exception {
        AccountRoutes.Account account = adult("player04", "abc12345", null);
        Dialog selector = passwordLogin(login(activity, result), "player04", "abc12345");
        // The account is added on the open selector, and that same selector then lists the new
        // row.
        clickText(selector, "添加账号");
        await(() -> "添加账号成功".equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup list = selector.findViewById(Res.id("thee_ope_account_selector_ll"));
        assertEquals(2, list.getChildCount());

        select(selector, 0, result);
        assertTrue(result.success);
        // Row 0 yields games.get(1), because the newly added account is listed first.
        assertEquals(account.games.get(1).account, result.user.getAccount());
    }

    @Test
    public void forgottenPasswordIsResetThenLogsIn() throws Exception {
        // The phone doubles as the username, so the forgotten-password flow can find the account
        // by it.
        AccountRoutes.Account account = adult("13700000003", "oldpass99", "13700000003");
        Dialog reset = openResetPassword("13700000003");
        submitNewPassword(reset, "NewPass#2024");
        // After a successful reset, the selector comes up without the new password being typed
        // again.
        await(() -> dialogNamed("AccountSelectorDialog") != null);

        // The server-side account object is updated in place, so the new password is read straight
        // from it.
        assertEquals("NewPass#2024", account.password);
        select(dialogNamed("AccountSelectorDialog"), 0, result);
        assertTrue(result.success);
    }

    @Test
    public void appLoginThroughTheVendingApp() throws Exception {
        AccountRoutes.Account account = adult("13600000006", null, "13600000006");
        // Ties vendor uid vu-6 and token vt-6 to the account's phone; the result Intent below
        // returns exactly this pair.
        AccountRoutes.addGrant(server(), "vu-6", "vt-6", "13600000006");
        OperateActivity operate = startVendingAppLogin();
        Intent oauth = shadowOf(operate).getNextStartedActivityForResult().intent;
        assertEquals("com.ssbq.vending.action.OAUTH", oauth.getAction());
        // Hands the OperateActivity the vending app's answer as if the OAUTH activity had returned
        // it.
        shadowOf(operate).receiveResult(oauth, Activity.RESULT_OK,
                new Intent().putExtra("uid", "vu-6").putExtra("token", "vt-6").putExtra("ids", "{}"));

        await(() -> dialogNamed("AccountSelectorDialog") != null);
        select(dialogNamed("AccountSelectorDialog"), 0, result);
        assertTrue(result.success);
        assertEquals(account.games.get(0).account, result.user.getAccount());
        assertEquals("quick", LoginPresenter.getInstance().getLoginType());
    }

    @Test
    public void anAddedAccountIsTheOnlyOneMarkedDefault() throws Exception {
        AccountRoutes.Account account = adult("player05", "abc12345", null);
        Dialog selector = passwordLogin(login(activity, result), "player05", "abc12345");
        // Marks the existing game account as default on the server before adding, so the check
        // below shows that the mark moves to the new account.
        account.games.get(0).isDefault = true;
        clickText(selector, "添加账号");
        await(() -> "添加账号成功".equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup list = selector.findViewById(Res.id("thee_ope_account_selector_ll"));
        int cb = Res.id("thee_ope_account_selector_item_cb_default");
        // Row 0 is the newly added account and has the only checked box; row 1, the old default,
        // is unchecked.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(cb)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(cb)).isChecked());
    }

    @Test
    public void resetPasswordShowsTheServersRefusal() throws Exception {
        adult("13700000009", "oldpass99", "13700000009");
        Dialog reset = openResetPassword("13700000009");
        // Replaces the reset route for this test only; the refusal's message is expected to appear
        // as a toast.
        server().route("passport/password-reset", call -> OperateServer.Reply.fail(100008, "验证已失效，请重新获取验证码"));
        try {
            submitNewPassword(reset, "NewPass#2024");
            await(() -> "验证已失效，请重新获取验证码".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // OperateServer.shared() outlives the test, so the default routes are put back even
            // when the wait fails.
            server().registerAll();
        }
    }

    @Test
    public void aVendingAppAnswerWithoutDataClosesTheHostPage() throws Exception {
        adult("13600000008", null, "13600000008");
        OperateActivity operate = startVendingAppLogin();
        Intent oauth = shadowOf(operate).getNextStartedActivityForResult().intent;
        // RESULT_OK with a null data Intent makes the host page finish, and the game gets no
        // result.
        shadowOf(operate).receiveResult(oauth, Activity.RESULT_OK, null);

        assertTrue(operate.isFinishing());
        assertNull(result.success);
    }

    /** The password tab's 忘记密码, the SMS code for that phone, up to the reset dialog. */
    private Dialog openResetPassword(String phone) throws Exception {
        // Goes through the password tab because that is where the 忘记密码 link is shown.
        Dialog d = login(activity, result);
        clickText(d, "密码登录");
        clickText(d, "忘记密码");
        Dialog forget = dialogNamed("ForgetPasswordDialog");
        type(forget, "thee_ope_account_et_phone", phone);
        click(forget.findViewById(Res.id("thee_ope_account_btn_send_code")));
        // The send-code request is asynchronous, so the code is read only once the server has
        // issued it.
        await(() -> AccountRoutes.lastSmsCode(server(), phone) != null);
        type(forget, "thee_ope_account_et_verify_code", AccountRoutes.lastSmsCode(server(), phone));
        click(forget.findViewById(Res.id("thee_ope_account_btn_next")));
        await(() -> dialogNamed("ResetPasswordDialog") != null);
        return dialogNamed("ResetPasswordDialog");
    }

    private void submitNewPassword(Dialog reset, String password) throws Exception {
        type(reset, "thee_ope_account_et_new_pwd", password);
        type(reset, "thee_ope_account_et_confirm_pwd", password);
        click(reset.findViewById(Res.id("thee_ope_account_btn_submit")));
    }

    /** With the vending app installed, the platform tab's 授权登录 up to the started host page. */
    private OperateActivity startVendingAppLogin() throws Exception {
        // A ResolveInfo for PlatformHelper.routeAction under the vendor package makes the vending
        // app look installed to the package manager.
        ResolveInfo vending = new ResolveInfo();
        vending.activityInfo = new ActivityInfo();
        vending.activityInfo.packageName = PlatformHelper.vendorPackage;
        vending.activityInfo.name = "Route";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(PlatformHelper.routeAction), vending);
        Dialog d = login(activity, result);
        clickText(d, "平台登录");
        // The platform tab has its own agreement box, separate from the one commit() ticks.
        click(d.findViewById(Res.id("thee_ope_account_id_app_cb_agreement")));
        clickText(d, "授权登录");
        // The login activity only requests the host page, and Robolectric does not launch it, so
        // it is built here from that Intent.
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }
}
