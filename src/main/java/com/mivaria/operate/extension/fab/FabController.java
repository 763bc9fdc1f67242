/*
 * Coordinates the floating ball proxy with the user-center dialog, the pay dialog and account
 * switching through one lazily created shared instance. Each of the three sources sets its own
 * flag and hides the ball when shown. When a source is hidden, the ball is refreshed only if the
 * other two are inactive, except that the end of an account switch always refreshes it. A ball
 * click opens the user-center dialog with the pending URL or the configured one. Login and logout
 * notifications reset the dialogs and switch the account-switch state, and createBall rebuilds the
 * proxy when the feature is enabled and the activity is valid.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.coupon.CouponProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import java.util.Observable;
import java.util.Observer;

/**
 * 悬浮球管理类
 */
public class FabController implements AssistBall.OnAssistBallEventListener, Observer {

    public static FabController instance;

    public AssistBallProxy ballProxy;

    public boolean userCenterShowing;

    public boolean payDialogShowing;

    public UserCenterDialog userCenterDialog;

    /**
     * 悬浮球点击是否被屏蔽
     */
    public boolean suppressed;

    public String pendingUrl;

    public boolean accountSwitching;

    /**
     * Creating the controller subscribes it to user login changes.
     */
    public FabController() {
        OperateProvider.getInstance().addUserObserver(this);
    }

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static FabController getInstance() {
        if (instance == null) {
            instance = new FabController();
        }
        return instance;
    }

    @Override
    public void onBallClick() {
        // A suppressed click does nothing, not even the click report.
        if (suppressed) {
            return;
        }
        String url = pendingUrl;
        // A pending URL takes priority over the configured one. With no pending URL and no config,
        // nothing opens and no click is reported.
        if (TextUtils.isEmpty(url)) {
            if (getProvider().getConfigModel().fabConfig == null) {
                return;
            }
            url = getProvider().getConfigModel().fabConfig.url;
        }
        showUserCenter(url);
        EventReport.reportBallClick();
    }

    public void onShowSourceHidden(ShowSource source) {
        switch (source) {
            case USER_CENTER:
                userCenterShowing = false;
                // The user center reshows the ball only if no pay dialog or account switch still
                // hides it, and it clears the red dot with an empty tab.
                if (!payDialogShowing && !accountSwitching) {
                    refreshBall();
                    clearRedDot("");
                }
                break;
            case PAY_DIALOG:
                payDialogShowing = false;
                if (!userCenterShowing && !accountSwitching) {
                    refreshBall();
                }
                break;
            case ACCOUNT_SWITCH:
                // Ending an account switch always refreshes the ball and reattaches its red dot.
                accountSwitching = false;
                refreshBall();
                if (ballProxy != null) {
                    ballProxy.attachRedDot();
                }
                break;
            default:
                break;
        }
    }

    public final synchronized void showUserCenter(final String url) {
        // When the red dot provider shows something instead, the dialog is not opened.
        if (RedDotProvider.getInstance().tryShowRedDot(getProvider().getActivity())) {
            return;
        }
        // 屏幕方向变化时重新创建UserCenterDialog
        if (hasOrientationChanged()) {
            userCenterDialog = null;
        }
        // An orientation change drops the old dialog. An existing dialog is reused only when
        // isBackRedirectNeeded is true; otherwise it is dismissed, cleared and replaced with one
        // for the new URL.
        if (userCenterDialog == null) {
            userCenterDialog = new UserCenterDialog(getProvider().getActivity(), url);
        } else {
            if (!userCenterDialog.isBackRedirectNeeded()) {
                userCenterDialog.dismiss();
                userCenterDialog.clearPage();
                userCenterDialog = null;
                userCenterDialog = new UserCenterDialog(getProvider().getActivity(), url);
            }
        }
        // A dialog that is already showing is dismissed first and then shown again.
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        userCenterDialog.show();
        // Marking the user center as shown hides the ball; both steps need a proxy.
        if (ballProxy != null) {
            onShowSourceShown(ShowSource.USER_CENTER);
            ballProxy.enableTracking();
        }
    }

    /**
     * Reports the proxy's isScrolling state, or false with no proxy; refreshBall only reshows the
     * ball when this is false.
     */
    public boolean isProxyVisible() {
        if (ballProxy != null) {
            return ballProxy.isScrolling();
        }
        return false;
    }

    public boolean hasOrientationChanged() {
        // Compares against the static lastOrientation, which starts at -1 and is set by
        // createBall, and records the new value, so each change is reported only once.
        int currentOrientation = getProvider().getActivity().getRequestedOrientation();
        if (lastOrientation != currentOrientation) {
            lastOrientation = currentOrientation;
            return true;
        }
        return false;
    }

    public final OperateProvider getProvider() {
        return OperateProvider.getInstance();
    }

    public static int lastOrientation = -1;

    public enum ShowSource {
        USER_CENTER, ACCOUNT_SWITCH, PAY_DIALOG
    }

    public final void dismissDialog() {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.clearPage();
            userCenterDialog = null;
        }
        // Clears the user-center and pay flags but leaves accountSwitching unchanged.
        payDialogShowing = userCenterShowing = false;
    }

    /**
     * 为悬浮球proxy注册事件监听
     */
    public final void registerProxy() {
        if (ballProxy != null) {
            ballProxy.setEventListener(this);
        }
    }

    /**
     * 刷新悬浮球proxy
     */
    public final void refreshBall() {
        Activity currentActivity = getProvider().getActivity();
        boolean enabled = getProvider().getConfigModel().fabConfig.enabled;
        // Returns without change when the feature is disabled or the activity is not valid.
        if (!enabled || !AlChecker.isActivityValid(currentActivity)) {
            return;
        }
        if (ballProxy != null) {
            // The proxy keeps its activity's hash. A different hash means a new game activity, so
            // the old proxy is dismissed and a new ball is created.
            final boolean activityChanged = ballProxy.getActivityHash() != currentActivity.hashCode();
            AlLog.v("[FAB] FAB proxy exist, game activity changed? %s", activityChanged);
            if (activityChanged) {
                ballProxy.dismiss();
                ballProxy = null;
                createBall();
            } else if (!isProxyVisible()) {
                // Same activity and not scrolling: the ball is shown again and tracking is turned
                // off.
                ballProxy.showBall();
                ballProxy.onTrackingChanged(false, false);
            }
        } else {
                createBall();
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus loginStatus = (UserProvider.LoginStatus) arg;
            // On login the dialogs close first, so that ending the account switch can refresh the
            // ball. The listener is registered after that refresh, which may have created a new
            // proxy, and then coupons are requested.
            if (loginStatus == UserProvider.LoginStatus.onLogin) {
                dismissDialog();
                onShowSourceHidden(ShowSource.ACCOUNT_SWITCH);
                registerProxy();
                CouponProvider.getInstance().requestCoupon(false);
            } else if (loginStatus == UserProvider.LoginStatus.onLogout) {
                // On logout, the account-switch state hides the ball until the next login.
                onShowSourceShown(ShowSource.ACCOUNT_SWITCH);
                AlLog.d("ball hide");
                dismissDialog();
                AlLog.d("ball reset");
            }
        }
    }

    public void clearRedDot(String tab) {
        RedDotProvider.getInstance().onTabChanged(tab);
    }

    public void onShowSourceShown(ShowSource source) {
        switch (source) {
            case USER_CENTER:
                userCenterShowing = true;
                if (ballProxy != null) {
                    ballProxy.hideBall();
                }
                break;
            case PAY_DIALOG:
                payDialogShowing = true;
                if (ballProxy != null) {
                    ballProxy.hideBall();
                }
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = true;
                if (ballProxy != null) {
                    ballProxy.hideBall();
                }
                break;
            default:
                break;
        }
    }

    public boolean isDialogShowing() {
        Dialog dialog = userCenterDialog;
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    public void reopenUserCenter(String url) {
        if (userCenterDialog != null) {
            // Marks the current page as not ready before the dialog is shown again for the URL.
            userCenterDialog.setPageReady(false);
        }
        showUserCenter(url);
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public final void createBall() {
        try {
            boolean enabled = getProvider().getConfigModel().fabConfig.enabled;
            if (enabled && AlChecker.isActivityValid(getProvider().getActivity())) {
                RedDotProvider.getInstance().registerMessageListener();
                // Any previous proxy is dismissed before its replacement is built.
                if (ballProxy != null) {
                    ballProxy.dismiss();
                }
                final AssistBall.Builder builder = AssistBall.newBuilder(getProvider().getActivity());
                ballProxy = new AssistBallProxy(builder);
                ballProxy.show();
                // Recorded so that the next showUserCenter does not see an orientation change.
                lastOrientation = getProvider().getActivity().getRequestedOrientation();
            }
        } catch (Throwable t) {
            //put ball error
            ApiAccount.logout();
            // Any failure while creating the ball logs the account out first; the error is then
            // reported under this event name and logged.
            new OpeExpReport()
                    .setEvent("operate.popwindow.create")
                    .setError(t)
                    .report();
            AlLog.e(t, "this is a ball create exception: %s", t.getMessage());
        }
    }

    public void setBallIcon(Bitmap bitmap) {
        if (ballProxy != null) {
            ballProxy.setIconBitmap(bitmap);
        }
    }

    public void setPendingUrl(String url) {
        // Marks the open dialog's page as not ready; the URL is used on the next ball click.
        if (userCenterDialog != null) {
            userCenterDialog.setPageReady(false);
        }
        this.pendingUrl = url;
    }
}
