package com.dralelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dralelin.app.MainActivity;
import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.utils.AimiResourceUtil;
import com.quicksdk.QuickSDK;
import com.quicksdk.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.gate.GateServer;

/**
 * The channel's login notifier hands the user to the gate (POST /Mtapp/login); the gate's url is
 * the page MainActivity loads.
 */
@RunWith(RobolectricTestRunner.class)
public class GateLoginTest {
    private MainActivity main;
    private AimiSDKVersionInfo info;
    private GateServer gate;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        info = DralelinSdk.getInstance().getSDKVersionInfo();
    }

    @After
    public void tearDown() throws Exception {
        if (gate != null) {
            gate.stop();
        }
        SdkTestSupport.reset();
    }

    private void channelLogin(String uid) {
        UserInfo user = new UserInfo();
        user.setUID(uid);
        user.setToken("tk-" + uid);
        user.setUserName("");
        QuickSDK.getInstance().getLoginNotifier().onSuccess(user);
    }

    @Test
    public void gateLoginLoadsThePage() throws Exception {
        gate = new GateServer(info.appid, info.appkey);
        info.gateUrl = gate.url();
        WebView page = main.findViewById(AimiResourceUtil.getId(main, "mWebview"));

        channelLogin("u42");
        SdkTestSupport.await(() -> shadowOf(page).getLastLoadedUrl() != null);

        assertEquals("https:" + gate.url().substring("http:".length()) + "/game/index.html?uid=u42",
                shadowOf(page).getLastLoadedUrl());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedOrUnreachableGateReportsLoginFailure() throws Exception {
        gate = new GateServer(info.appid, "another-key");
        info.gateUrl = gate.url();
        channelLogin("u42");
        SdkTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        assertEquals("登录失败 error=签名错误", ShadowToast.getTextOfLatestToast());

        gate.stop();
        channelLogin("u42");
        SdkTestSupport.await(() -> ShadowToast.getTextOfLatestToast().startsWith("登录请求失败"));
        assertEquals(null, DralelinSdk.getInstance().getLoginResult());
    }
}
