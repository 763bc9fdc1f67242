/*
 * Robolectric tests of the floating ball and of what it opens after login: the user-centre dialog
 * with its JS interfaces, red-dot polling, customer service, the coupon popup and APK downloads
 * started from the page. setUp starts an activity through ExtTestEnv and clears singleton state
 * left by earlier tests, namely the ball controller and the red-dot, coupon and customer
 * providers. The tests then drive login notices, taps and JS calls. They use settle or waitUntil
 * so that posted work and stub server calls finish before the asserts.
 */
package com.mivaria.operate.extension.fab;

import static com.mivaria.operate.extension.ExtTestEnv.server;
import static com.mivaria.operate.extension.ExtTestEnv.settle;
import static com.mivaria.operate.extension.ExtTestEnv.waitCalls;
import static com.mivaria.operate.extension.ExtTestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.coupon.CouponProvider;
import com.mivaria.operate.coupon.NewCoupon;
import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.extension.ShadowInstantScroller;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.HtmlFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Floating ball, user centre, customer service and coupons after login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantScroller.class)
public class FabJobsTest {
    Activity activity;
    /**
     * The provider's ball controller, fetched only after the old instance has been cleared.
     */
    FabController fab;

    @Before
    public void setUp() {
        activity = ExtTestEnv.start("fab-1");
        // An instance left by an earlier test is removed as a user observer and dropped, so it
        // does not react to this test's login and getFabController below does not hand it back.
        if (FabController.instance != null) {
            OperateProvider.getInstance().removeUserObserver(FabController.instance);
            FabController.instance = null;
        }
        RedDotProvider redDot = RedDotProvider.getInstance();
        // The red-dot, coupon and customer providers are singletons; their cached models, flags
        // and tokens are cleared so each test fetches again.
        redDot.redDotModel = null;
        redDot.readReported = false;
        redDot.activityShown = false;
        redDot.tickCount = 0;
        redDot.currentTab = null;
        CouponProvider.getInstance().loaded = false;
        CouponProvider.getInstance().lastToken = null;
        CustomerProvider.getInstance().model = null;
        fab = OperateProvider.getInstance().getFabController();
    }

    void loginNotified() {
        // Sends the login notice that observers act on; settle then lets the resulting UI work
        // run, which puts the ball in place.
        OperateProvider.getInstance().getUserProvider().notifyLogin();
        settle();
    }

    @Test
    public void ballShownAfterLoginHiddenAfterLogout() {
        loginNotified();
        // The view is read once after login, and the same object is checked again after logout.
        AssistScrollerView ball = fab.ballProxy.scrollerView;
        assertTrue(ball.isAttached());
        assertTrue(ball.isAttachedToWindow());

        OperateProvider.getInstance().getUserProvider().notifyLogout();
        settle();
        // After logout the ball is both detached and set to GONE.
        assertFalse(ball.isAttached());
        assertEquals(View.GONE, ball.getVisibility());
    }

    @Test
    public void clickOpensUserCenterWithItsJsInterfaces() {
        loginNotified();
        // A tap on the ball opens the user centre, and the last assert shows the ball is detached
        // while the centre is open.
        fab.ballProxy.scrollerView.notifyTap();
        settle();
        UserCenterDialog userCenter = fab.userCenterDialog;
        assertNotNull(userCenter);
        assertTrue(userCenter.isShowing());
        // The page's WebView carries the user-centre interface under fabNativeApi and a basic one
        // under basicNativeApi.
        assertTrue(shadowOf(userCenter.webView.webView).getJavascriptInterface("fabNativeApi") instanceof UserCenterJsInterface);
        assertNotNull(shadowOf(userCenter.webView.webView).getJavascriptInterface("basicNativeApi"));
        assertFalse(fab.ballProxy.scrollerView.isAttached());
    }

    @Test
    public void logoutClickConfirmsThenLogsOut() {
        loginNotified();
        fab.showUserCenter("http://127.0.0.1/page/uc");
        UserCenterJsInterface js = (UserCenterJsInterface) shadowOf(fab.userCenterDialog.webView.webView).getJavascriptInterface("fabNativeApi");
        // A logout from the page does not act at once; it first shows a ConfirmDialog.
        js.logoutClick();
        settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        // Tapping the positive button confirms the logout, after which the login token is emptied.
        confirm.findViewById(Res.id("thee_id_tv_positive")).performClick();
        settle();
        assertEquals("", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken());
    }

    @Test
    public void redDotFetchedThenReadWhenItsTabOpens() {
        // Logs in with this token; the red-dot request must carry it with a "g-" prefix.
        ExtTestEnv.login("fab-reddot-1");
        loginNotified();
        RedDotProvider redDot = RedDotProvider.getInstance();
        // startPolling fetches the red dot for the ball view; waitUntil waits until a model
        // arrives.
        redDot.startPolling(fab.ballProxy.scrollerView);
        waitUntil(() -> redDot.redDotModel != null);
        assertEquals("新活动", redDot.redDotModel.text);
        assertEquals("g-fab-reddot-1", server.last("notice-reddot").param("token"));

        // Reset so that the assert below shows clearRedDot itself reported the read.
        redDot.readReported = false;
        // Clearing the dot for its type sends one notice-read call, which names that type.
        fab.clearRedDot(redDot.redDotModel.type);
        waitCalls("notice-read", 1);
        assertEquals("activity", server.last("notice-read").param("type"));
        assertTrue(redDot.readReported);
    }

    @Test
    public void customerServiceOpensItsPage() {
        // Opening customer service asks conf with func=customer and starts OperateActivity;
        // waitUntil captures that start.
        CustomerProvider.getInstance().openCustomerService(activity);
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(OperateActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("customer", server.last("conf").param("func"));
        // The activity's argument bundle holds the page URL, which ends at the customer page's
        // home tab.
        Bundle args = started[0].getBundleExtra(com.mivaria.operate.support.app.AbsActivity.KEY_ARGS);
        assertTrue(args.getString(HtmlFragment.KEY_URL).endsWith("/page/cs?tab=home"));
    }

    @Test
    public void couponDialogShowsServerCouponsAndGets() {
        ExtTestEnv.login("fab-coupon-1");
        // requestCoupon(true) fetches the popup list; the dialog is checked once one coupon-popup
        // call has been made.
        CouponProvider.getInstance().requestCoupon(true);
        waitCalls("coupon-popup", 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NewCoupon.NewCouponDialog);
        GridView grid = dialog.findViewById(Res.id("thee_ope_coupon_new_gv_list"));
        // The grid shows the two coupons served.
        assertEquals(2, grid.getAdapter().getCount());
        dialog.findViewById(Res.id("thee_ope_id_btn_coupon_get")).performClick();
        // After the get tap, one second of main-looper time lets the request finish, show the
        // success toast and close the dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Res.getString(Res.string("thee_ope_account_coupon_dialog_get_success")), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void apkLinkWithASlashInItsQueryIsCheckedAndAFailedDownloadIsReported() {
        loginNotified();
        fab.showUserCenter("http://127.0.0.1/page/uc");
        WebView page = fab.userCenterDialog.webView.webView;
        BasicJsInterface basic = (BasicJsInterface) shadowOf(page).getJavascriptInterface("basicNativeApi");
        // A URL whose query holds a slash is still checked, and is reported as not downloaded.
        assertFalse(basic.isApkDownloaded(server.domain() + "/files/vending.apk?from=uc/center"));

        // missing.apk cannot be fetched, so the page's apkDone callback is called with 2 as its
        // first argument.
        basic.downloadApk(server.domain() + "/files/missing.apk", "apkDone");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the download starts after a short delay
        waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:apkDone(2,"));
    }

    @Test
    public void aClosedUserCenterNoLongerListensForChatMessages() {
        loginNotified();
        // The listener count before opening, so the one added and removed can be told apart.
        int before = IMContext.getInstance().getMessageReceiverListeners().size();
        fab.ballProxy.scrollerView.notifyTap();
        settle();
        // Opening the user centre adds exactly one chat-message listener.
        assertEquals(before + 1, IMContext.getInstance().getMessageReceiverListeners().size());
        // Opening and closing twice, once by tap and once by showUserCenter, must bring the count
        // back to where it started, leaving no listener behind.
        fab.dismissDialog();
        fab.showUserCenter("http://127.0.0.1/page/uc");
        settle();
        fab.dismissDialog();
        settle();
        assertEquals(before, IMContext.getInstance().getMessageReceiverListeners().size());
    }
}
