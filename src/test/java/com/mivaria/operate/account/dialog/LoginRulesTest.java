/*
 * Drives the login dialog under Robolectric against a stub operate server and checks the rules it
 * applies before and after a request. A second login while one runs is refused. An unticked
 * agreement box holds the request until the player agrees. Input filters and the commit button
 * follow the fields. Server answers (unknown account, new device, too many SMS sends, a full
 * game-account list, a verify reply without a token) each open their own dialog. Each test starts
 * from AccountTestSupport.reset() and a fresh startOperate() activity, opens the dialog with
 * login(), and reads server().calls(path) to prove which requests went out and which did not.
 */
package com.mivaria.operate.account.dialog;

import static com.mivaria.operate.account.AccountTestSupport.adult;
import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.click;
import static com.mivaria.operate.account.AccountTestSupport.clickText;
import static com.mivaria.operate.account.AccountTestSupport.dialogNamed;
import static com.mivaria.operate.account.AccountTestSupport.findText;
import static com.mivaria.operate.account.AccountTestSupport.login;
import static com.mivaria.operate.account.AccountTestSupport.server;
import static com.mivaria.operate.account.AccountTestSupport.startOperate;
import static com.mivaria.operate.account.dialog.LoginJobsTest.passwordLogin;
import static com.mivaria.operate.account.dialog.LoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.account.AccountTestSupport.Result;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;
import stubs.operate.AccountRoutes;
import stubs.operate.OperateServer;

/**
 * The rules the login jobs rest on: one login at a time, the agreement box, the input checks of
 * each page and the server's error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    /**
     * Activity from startOperate in setUp; every login in a test is opened on it.
     */
    private Activity activity;
    /**
     * Callback target for the login under test; success stays null while nothing has been
     * delivered, which two tests below assert.
     */
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        // Reset before startOperate so a login still running, replaced routes or stored accounts
        // from an earlier test cannot reach this one.
        AccountTestSupport.reset();
        activity = startOperate();
    }

    @After
    public void tearDown() {
        // Reset again afterwards so state from this test does not reach the next class either.
        AccountTestSupport.reset();
    }

    @Test
    public void aSecondLoginWhileOneRunsIsRefusedWithCode2() throws Exception {
        // The first login is left open; the second call's callback is read right after the call
        // and must already hold failure with code 2.
        login(activity, result);
        Result second = new Result();
        TheeOperate.login(activity, second);
        assertEquals(Boolean.FALSE, second.success);
        assertEquals(2, second.code);
    }

    @Test
    public void untickedAgreementAsksBeforeLoggingIn() throws Exception {
        // Registers a stub player with this password and no phone, so only the password path can
        // log in.
        adult("player11", "abc12345", null);
        Dialog d = login(activity, result);
        clickText(d, "密码登录");
        type(d, "thee_ope_account_psw_id_edt_phone", "player11");
        type(d, "thee_ope_account_psw_id_edt_code", "abc12345");
        // The agreement box was never ticked, so commit opens the protocol prompt and no password
        // request is sent.
        click(d.findViewById(Res.id("thee_ope_account_id_tv_commit")));
        assertNotNull(dialogNamed("CheckProtocolDialog"));
        assertTrue(server().calls("passport/password-login").isEmpty());

        // Accepting the prompt ticks the box and carries on with the same login, which ends at the
        // account selector.
        clickText(dialogNamed("CheckProtocolDialog"), "同意并继续");
        await(() -> dialogNamed("AccountSelectorDialog") != null);
        assertTrue(((CheckBox) d.findViewById(Res.id("thee_ope_account_id_cb_agreement"))).isChecked());
    }

    @Test
    public void emptyFieldsKeepCommitOffAndTheFilterDropsSpaces() throws Exception {
        Dialog d = login(activity, result);
        clickText(d, "密码登录");
        TextView commit = d.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        type(d, "thee_ope_account_psw_id_edt_phone", "player12");
        // Only the account is filled, so commit stays disabled; it needs both fields non-empty.
        assertFalse(commit.isEnabled());
        // The typed text has 24 non-space characters ("abc" plus 21 digits); the field keeps "abc"
        // plus 17 digits, 20 in all, so the filter drops spaces and stops at 20 characters.
        type(d, "thee_ope_account_psw_id_edt_code", "ab c 123456789012345678901");
        assertTrue(commit.isEnabled());
        assertEquals("abc12345678901234567",
                ((EditText) d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"))).getText().toString());

        // On the SMS tab the phone field is empty, so even with the agreement ticked the code
        // button must not send an SMS.
        clickText(d, "验证码登录");
        click(d.findViewById(Res.id("thee_ope_account_id_cb_agreement")));
        click(d.findViewById(Res.id("thee_ope_account_mobile_id_tv_code")));
        assertTrue(server().calls("passport/sms-send").isEmpty());
    }

    @Test
    public void passwordPageStartsHiddenWithOneToggleAndThePrefixInTheAccountRow() throws Exception {
        Dialog d = login(activity, result);
        clickText(d, "密码登录");
        View plain = d.findViewById(Res.id("thee_ope_account_psw_id_tv_plaintext"));
        View cipher = d.findViewById(Res.id("thee_ope_account_psw_id_tv_ciphertext"));
        // The page opens with the password hidden: the plaintext toggle is gone and the cipher
        // toggle shows, one toggle at a time.
        assertEquals(View.GONE, plain.getVisibility());
        assertEquals(View.VISIBLE, cipher.getVisibility());
        // Tapping the cipher toggle swaps the two and sets the field to visible-password input.
        click(cipher);
        assertEquals(View.VISIBLE, plain.getVisibility());
        assertEquals(View.GONE, cipher.getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"))).getInputType());

        TextView prefix = d.findViewById(Res.id("thee_ope_account_psw_id_tv_phone_location"));
        // The label found by its text inside the password content must be the phone-location view
        // itself, not another view with the same text.
        assertSame(prefix, findText(d.findViewById(Res.id("thee_ope_account_id_psw_rl_content")), "账号"));
        ViewGroup accountRow = (ViewGroup) d.findViewById(Res.id("thee_ope_account_psw_id_edt_phone")).getParent();
        // Walks up the parents from the prefix; v ends at accountRow only if the prefix sits
        // inside the account field's row, and becomes null otherwise.
        View v = prefix;
        while (v != null && v != accountRow) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertSame(accountRow, v);
    }

    @Test
    public void unknownAccountOffersSmsLoginOnThePhoneTab() throws Exception {
        Dialog d = login(activity, result);
        // This number was never registered with adult(), so the stub answers with its
        // unknown-account error.
        passwordLogin(d, "13600000000", "abc12345");
        Dialog tips = dialogNamed("ErrorTipsDialog");
        assertNotNull(findText(tips, "账号不存在，可使用手机验证码登录"));
        // The tip's SMS-login button switches to the phone tab and carries the typed number over.
        clickText(tips, "验证码登录");
        assertEquals(View.VISIBLE, d.findViewById(Res.id("thee_ope_account_id_mobile_rl_content")).getVisibility());
        assertEquals("13600000000",
                ((EditText) d.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"))).getText().toString());
    }

    @Test
    public void newDeviceMustVerifyThePhoneFirst() throws Exception {
        // The helper records another device for this account, so the password login stops at the
        // device check.
        Dialog verify = loginOnANewDevice("13500000005");
        // The description shows the phone masked: first three digits, four stars, last four.
        assertTrue(((TextView) verify.findViewById(Res.id("thee_ope_account_device_verify_id_tv_des")))
                .getText().toString().contains("135****0005"));

        click(verify.findViewById(Res.id("thee_ope_account_device_verify_id_tv_send")));
        // The send is asynchronous, so this polls the stub for the code it issued and types that
        // code.
        await(() -> AccountRoutes.lastSmsCode(server(), "13500000005") != null);
        type(verify, "thee_ope_account_device_verify_id_edt_code", AccountRoutes.lastSmsCode(server(), "13500000005"));
        click(verify.findViewById(Res.id("thee_ope_account_device_verify_id_tv_commit")));
        await(() -> dialogNamed("AccountSelectorDialog") != null);
        // Two password-login calls in all: one that stopped at the device check and one more once
        // the code passed.
        assertEquals(2, server().calls("passport/password-login").size());
    }

    @Test
    public void tooManySmsCodesAskForAnUpstreamSms() throws Exception {
        Dialog d = login(activity, result);
        type(d, "thee_ope_account_mobile_id_edt_phone", "13400000004");
        // Runs MAX_SMS_SENDS + 1 times, one send past the stub's limit; with a limit of 3 that is
        // 4 sends.
        for (int i = 0; i <= AccountRoutes.MAX_SMS_SENDS; i++) {
            // Goes through LoginPresenter.getInstance() directly, passing the dialog, its phone
            // field and its code button.
            LoginPresenter.getInstance().sendSmsCode((LoginDialog) d,
                    d.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone")),
                    d.findViewById(Res.id("thee_ope_account_mobile_id_tv_code")));
            // A final copy so the lambda can capture this round's expected call count.
            final int sent = i + 1;
            // Each round waits for its own request and for the progress dialog to close before the
            // next send.
            await(() -> server().calls("passport/sms-send").size() == sent && dialogNamed("ProgressDialog") == null);
        }
        // The over-limit answer leaves a confirm dialog; its send-SMS button starts an SMS intent
        // instead of another request.
        clickText(dialogNamed("ConfirmDialog"), "发送短信");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + AccountRoutes.UPSTREAM_SMS_NUMBER, sms.getDataString());
        // The message body is "DL" followed by the last code the stub issued for this phone.
        assertEquals("DL" + AccountRoutes.lastSmsCode(server(), "13400000004"), sms.getStringExtra("sms_body"));
    }

    @Test
    public void resetPasswordNeedsTheRulesAndMatchingFields() throws Exception {
        // Player with a password and a bound phone of the same number, so the forgot-password flow
        // can find it by phone.
        adult("13300000003", "oldpass99", "13300000003");
        Dialog d = login(activity, result);
        clickText(d, "密码登录");
        clickText(d, "忘记密码");
        Dialog forget = dialogNamed("ForgetPasswordDialog");
        type(forget, "thee_ope_account_et_phone", "13300000003");
        // Next with no code typed is refused by a toast before any request.
        click(forget.findViewById(Res.id("thee_ope_account_btn_next")));
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        click(forget.findViewById(Res.id("thee_ope_account_btn_send_code")));
        await(() -> AccountRoutes.lastSmsCode(server(), "13300000003") != null);
        type(forget, "thee_ope_account_et_verify_code", AccountRoutes.lastSmsCode(server(), "13300000003"));
        click(forget.findViewById(Res.id("thee_ope_account_btn_next")));
        await(() -> dialogNamed("ResetPasswordDialog") != null);

        Dialog reset = dialogNamed("ResetPasswordDialog");
        type(reset, "thee_ope_account_et_new_pwd", "NewPass#2024");
        // The two entries differ in one character, so submit stays disabled and the warning line
        // shows.
        type(reset, "thee_ope_account_et_confirm_pwd", "NewPass#2025");
        assertFalse(reset.findViewById(Res.id("thee_ope_account_btn_submit")).isEnabled());
        assertEquals(View.VISIBLE, reset.findViewById(Res.id("thee_ope_account_tv_warn")).getVisibility());

        // Matching entries of lowercase letters only pass the match check, but submit is refused
        // by the password rule with a toast and no reset request.
        type(reset, "thee_ope_account_et_new_pwd", "onlylowercase");
        type(reset, "thee_ope_account_et_confirm_pwd", "onlylowercase");
        click(reset.findViewById(Res.id("thee_ope_account_btn_submit")));
        assertEquals("密码不符合要求，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(server().calls("passport/password-reset").isEmpty());
    }

    @Test
    public void theTenthGameAccountIsTheLast() throws Exception {
        adult("player13", "abc12345", null);
        // The selector starts with one game account, so the loop adds MAX_GAME_ACCOUNTS - 1 more;
        // with a cap of 10 that is nine adds, list sizes 2 through 10.
        Dialog selector = passwordLogin(login(activity, result), "player13", "abc12345");
        ViewGroup list = selector.findViewById(Res.id("thee_ope_account_selector_ll"));
        for (int i = 1; i < AccountRoutes.MAX_GAME_ACCOUNTS; i++) {
            clickText(selector, "添加账号");
            final int count = i + 1;
            await(() -> list.getChildCount() == count);
        }
        // One more add at the cap is refused with a toast: no further create call and no login
        // result.
        clickText(selector, "添加账号");
        assertEquals("最多只能创建10个账号", ShadowToast.getTextOfLatestToast());
        assertEquals(AccountRoutes.MAX_GAME_ACCOUNTS - 1, server().calls("passport/game-create").size());
        assertNull(result.success);
    }

    @Test
    public void telecomPageAsksForConsentBeforeItsOneKeyLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets up the device the one-key page reads: a SIM operator code, the key and secret in
        // default preferences, and the phone the auth library reports.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46003");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sdk_onekey_ct_key", "ctkey").putString("sdk_onekey_ct_secret", "ctsecret").commit();
        CtAuth.setSimPhone("13300000007");
        // The player has no password, only this phone, so one-key login is the way in.
        adult("13300000007", null, "13300000007");

        // Commit starts AuthActivity; it is built from that started intent so its extras reach it.
        LoginJobsTest.commit(login(activity, result));
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("133****0007", ((TextView) auth.findViewById(Res.id("ct_account_insensitive_phone"))).getText().toString());
        // Login tapped with the privacy box unticked sends no exchange request; a consent dialog
        // shows instead.
        auth.findViewById(Res.id("ct_account_login_btn")).performClick();
        assertTrue(server().calls("passport/onekey-exchange").isEmpty());

        Dialog consent = ShadowDialog.getLatestDialog();
        TextView privacy = consent.findViewById(Res.id("ct_account_dialog_privacy"));
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        Intent page = shadowOf(auth).getNextStartedActivity();
        assertEquals(PrivacyWebviewActivity.class.getName(), page.getComponent().getClassName());
        assertFalse(page.getStringExtra("privacyProtocolUrl").isEmpty());
        // Confirming ticks the page's checkbox and goes on to the one-key login, which reaches the
        // account selector.
        consent.findViewById(Res.id("ct_account_dialog_confirm")).performClick();
        assertTrue(((CheckBox) auth.findViewById(Res.id("ct_auth_privacy_checkbox"))).isChecked());
        await(() -> dialogNamed("AccountSelectorDialog") != null);
        assertEquals(1, server().calls("passport/onekey-login").size());
    }

    @Test
    public void aVerifyAnswerWithoutATokenTakesTheSpinnerAway() throws Exception {
        Dialog verify = loginOnANewDevice("13500000008");
        // Replaces the verify route with a success answer that has no token; the finally block
        // restores every route for later tests.
        server().route("passport/password-verify", call -> OperateServer.Reply.json(
                new JSONObject().put("code", 0).put("message", "success")));
        try {
            type(verify, "thee_ope_account_device_verify_id_edt_code", "123456");
            click(verify.findViewById(Res.id("thee_ope_account_device_verify_id_tv_commit")));
            // Waits for the one verify call and for the spinner to close.
            await(() -> server().calls("passport/password-verify").size() == 1 && dialogNamed("ProgressDialog") == null);
        } finally {
            server().registerAll();
        }
        // Without a token the device dialog stays up and the login callback gets nothing.
        assertTrue(verify.isShowing());
        assertNull(result.success);
    }

    /** A password login by a player whose account knows another device: the device check opens. */
    private Dialog loginOnANewDevice(String phone) throws Exception {
        AccountRoutes.Account account = adult(phone, "abc12345", phone);
        // A device other than this one on record makes the server ask for device verification.
        account.devices.add("another-device");
        passwordLogin(login(activity, result), phone, "abc12345");
        // Callers expect the device-check dialog to be open at this point.
        return dialogNamed("DeviceVerifyDialog");
    }
}
