/*
 * Drives MainActivity through the channel's password login up to the game-account selector, then
 * checks what picking a game account does against a local GateServer. setUp leaves the selector
 * open. Each test points the SDK's gateUrl at a freshly started gate, picks the first row and
 * waits on the main looper for the page load or the failure toast. tearDown stops the gate and
 * clears the SDK and account statics for the next test.
 */
package com.dralelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.dralelin.app.MainActivity;
import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.utils.AimiResourceUtil;
import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.support.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.gate.GateServer;
import stubs.operate.AccountRoutes;

/**
 * The channel's login hands the user to the gate (POST /Mtapp/login); the gate's url is the page
 * MainActivity loads.
 */
@RunWith(RobolectricTestRunner.class)
public class GateLoginTest {
    private MainActivity main;
    private AimiSDKVersionInfo info;
    private GateServer gate;
    private AccountRoutes.Account account;
    /**
     * Left open by setUp; each test picks its first row, which is matched against
     * account.games.get(0).
     */
    private Dialog selector;

    /**
     * From the start up to the choice of game account: the protocols agreed, the player logs in
     * with account and password on the channel's login dialog.
     */
    @Before
    public void setUp() throws Exception {
        AccountTestSupport.reset();
        // Created on the server after the reset, with the same name and password that are typed
        // into the dialog below.
        account = AccountTestSupport.adult("player77", "abc12345", null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read once the activity is set up; the tests write gateUrl into this object so the login
        // is sent to their own gate.
        info = DralelinSdk.getInstance().getSDKVersionInfo();
        Dialog login = AccountTestSupport.awaitDialog("LoginDialog");
        AccountTestSupport.clickText(login, "密码登录");
        ((EditText) login.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"))).setText("player77");
        ((EditText) login.findViewById(Res.id("thee_ope_account_psw_id_edt_code"))).setText("abc12345");
        AccountTestSupport.click(login.findViewById(Res.id("thee_ope_account_id_cb_agreement")));
        AccountTestSupport.click(login.findViewById(Res.id("thee_ope_account_id_tv_commit")));
        selector = AccountTestSupport.awaitDialog("AccountSelectorDialog");
    }

    @After
    public void tearDown() throws Exception {
        // gate is still null if setUp failed before a test could start one.
        if (gate != null) {
            gate.stop();
        }
        SdkTestSupport.reset();
        AccountTestSupport.reset();
    }

    private void pickGameAccount() {
        ViewGroup list = selector.findViewById(Res.id("thee_ope_account_selector_ll"));
        AccountTestSupport.click(list.getChildAt(0));
    }

    @Test
    public void gateLoginLoadsThePage() throws Exception {
        // Built with the SDK's own appid and appkey, so its signature check passes, unlike the
        // gate with another-key in the next test.
        gate = new GateServer(info.appid, info.appkey);
        info.gateUrl = gate.url();
        WebView page = main.findViewById(AimiResourceUtil.getId(main, "mWebview"));

        pickGameAccount();
        SdkTestSupport.await(() -> shadowOf(page).getLastLoadedUrl() != null);

        assertEquals("https:" + gate.url().substring("http:".length()) + "/game/index.html?uid="
                + account.games.get(0).account, shadowOf(page).getLastLoadedUrl());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedOrUnreachableGateReportsLoginFailure() throws Exception {
        // A key different from the SDK's makes the gate refuse the login, and the toast carries
        // the gate's error text.
        gate = new GateServer(info.appid, "another-key");
        info.gateUrl = gate.url();
        pickGameAccount();
        SdkTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        assertEquals("登录失败 error=签名错误", ShadowToast.getTextOfLatestToast());

        // the app logs in again: the channel's user is still logged in, so the gate is asked again
        gate.stop();
        // With the gate stopped, the repeated request cannot connect, so the toast prefix changes
        // and no login result is kept.
        SdkTestSupport.await(() -> ShadowToast.getTextOfLatestToast().startsWith("登录请求失败"));
        assertEquals(null, DralelinSdk.getInstance().getLoginResult());
    }
}
