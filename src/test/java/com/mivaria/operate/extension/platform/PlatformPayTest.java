/*
 * Tests the user centre's pay call through its JavaScript bridge against the local test server,
 * with WeChat faked as installed. The call places a platform order, starts an intent aimed at the
 * WeChat package and reports a first result to the page's callback. Each leave-and-return of the
 * app then runs an inquiry whose result goes to the inquiry callback. The order id read from the
 * launch intent lets the server mark that order paid, and the next return reports code 0.
 */
package com.mivaria.operate.extension.platform;

import static com.mivaria.operate.extension.ExtTestEnv.server;
import static com.mivaria.operate.extension.ExtTestEnv.waitCalls;
import static com.mivaria.operate.extension.ExtTestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.extension.ShadowInstantScroller;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.operate.ExtRoutes;

/** The user centre's own pay (its page's "pay" call): platform order, WeChat, then the order's state on return. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantScroller.class)
public class PlatformPayTest {

    @Test
    public void userCentrePayReportsToThePageUntilPaid() throws Exception {
        Activity activity = ExtTestEnv.start("uc-pay-1");
        // Installing a package named com.tencent.mm in the shadow package manager makes WeChat
        // look present, so the pay flow can hand off to it.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        FabController fab = OperateProvider.getInstance().getFabController();
        fab.showUserCenter("http://127.0.0.1/page/uc");
        WebView page = fab.userCenterDialog.webView.webView;
        // The bridge object is taken from the WebView shadow under the name the page uses, so
        // invoke runs the same path as a call from the page.
        UserCenterJsInterface js = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("fabNativeApi");

        js.invoke(new JSONObject().put("name", "pay").put("args", new JSONObject()
                .put("channel", "54").put("params", new JSONObject().put("goods_id", "vip1"))
                .put("callback", "payResult").put("inquiry_callback", "payFinal")).toString());
        waitCalls("trade-placeOrder", 1);
        // A one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue and cannot be asked for twice.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", started[0].getPackage());
        assertEquals("vip1", server.last("trade-placeOrder").param("goods_id"));
        waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:payResult("));
        // The result JSON is embedded in the URL as an escaped JavaScript string, which is why
        // each quote has a backslash before it; the first report carries code 2.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\\\"code\\\":2"));

        ExtTestEnv.leaveAndReturn();
        waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:payFinal("));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\\\"code\\\":2"));

        // The launch intent's data URI carries the platform order id in its pr parameter, and
        // marking that id paid on the server changes what the next inquiry returns.
        String orderId = started[0].getData().getQueryParameter("pr");
        ExtRoutes.markPaid(server, orderId);
        ExtTestEnv.leaveAndReturn();
        waitUntil(() -> shadowOf(page).getLastLoadedUrl().contains("\\\"code\\\":0"));
    }
}
