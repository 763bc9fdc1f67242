/*
 * Runs the whole path from MainActivity's start: its launch asks for login, the test answers the
 * login dialog by password, picks the first game account, and checks the URL loaded into the
 * activity's WebView. A local GateServer built with the SDK's appid and appkey serves the gate,
 * and the SDK's gateUrl points at it before the account is picked.
 */
package com.mivaria.operate.account.dialog;

import static com.mivaria.operate.account.AccountTestSupport.adult;
import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.awaitDialog;
import static com.mivaria.operate.account.dialog.LoginJobsTest.passwordLogin;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralelin.app.MainActivity;
import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.SdkTestSupport;
import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.utils.AimiResourceUtil;
import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.support.Res;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.gate.GateServer;
import stubs.operate.AccountRoutes;

/**
 * From the program's start: the game asks for login, the player logs in with account and
 * password, picks a game account, and the gate's page opens in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginToPageTest {
    /**
     * Started inside the test; tearDown stops it only if it was created.
     */
    private GateServer gate;

    @After
    public void tearDown() throws Exception {
        if (gate != null) {
            gate.stop();
        }
        // Both supports reset so SDK and account state do not carry into other tests.
        SdkTestSupport.reset();
        AccountTestSupport.reset();
    }

    @Test
    public void passwordLoginOpensTheGamePage() throws Exception {
        // Reset before adult() so the player is registered on a clean stub.
        AccountTestSupport.reset();
        AccountRoutes.Account account = adult("player31", "abc12345", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AimiSDKVersionInfo info = DralelinSdk.getInstance().getSDKVersionInfo();
        gate = new GateServer(info.appid, info.appkey);
        info.gateUrl = gate.url();

        ViewGroup list = passwordLogin(awaitDialog("LoginDialog"), "player31", "abc12345")
                .findViewById(Res.id("thee_ope_account_selector_ll"));
        // Tapping the first row picks the first game account, whose account becomes the uid in the
        // URL.
        AccountTestSupport.click(list.getChildAt(0));
        WebView page = main.findViewById(AimiResourceUtil.getId(main, "mWebview"));
        await(() -> shadowOf(page).getLastLoadedUrl() != null);

        assertEquals("https:" + gate.url().substring("http:".length()) + "/game/index.html?uid="
                + account.games.get(0).account, shadowOf(page).getLastLoadedUrl());
    }
}
