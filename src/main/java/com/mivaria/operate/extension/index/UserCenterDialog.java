/*
 * Hosts a full-width, cancelable HTML dialog whose web page talks to native code through several
 * JS interfaces, and calls back into the page with invokeJsMethod on "fabJsApi.*" names.
 * initWebView wires the interfaces, the loading animation and the back-key listener. show()
 * registers activity lifecycle, login observer, close receiver, network, display and chat
 * listeners, and dismiss() unregisters them. The pageReady flag and the page's entry URL decide
 * whether the back key goes to the page or closes the dialog. A keyboard monitor is rebuilt and
 * released as the owner activity resumes and pauses, carrying the last known keyboard height
 * across.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.ChatJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {
    private Activity ownerActivity; //所依赖的activity

    /**
     * Last nonzero keyboard height read when an activity pauses; it is handed to the new
     * KeyboardMonitor built when the owner activity resumes.
     */
    private int savedVisibility;

    /**
     * Created in show() and on owner resume, released and nulled on pause, and released again in
     * dismiss().
     */
    private KeyboardMonitor keyboardMonitor;

    /**
     * Set true at the end of initWebView, false on a URL error, and settable from outside;
     * isBackRedirectNeeded requires it to be true.
     */
    private boolean pageReady;

    /**
     * Returned when show() registers the close receiver and passed back for unregistering in
     * dismiss().
     */
    private BroadcastReceiver userCenterReceiver;

    /**
     * Started at the end of initWebView and stopped in dismiss().
     */
    private AnimationDrawable loadingAnimation;

    /**
     * Kept so dismiss() can unregister the same instance that show() registered.
     */
    private UserCenterNewHandler.CustomDisplayListener displayListener;

    /**
     * 页面首次加载的时候，需要显示加载图片，等待页面可供交互的时候，再隐藏背景图片。
     */
    private boolean pendingLoad = true;

    /**
     * Only created when chat is enabled, so it stays null otherwise and the message listener
     * checks it.
     */
    private ChatJsInterface chatJsInterface;

    /**
     * Only assigned when chat is enabled at show time.
     */
    private OnMessageReceiverListener messageListener;

    /**
     * Passed to every KeyboardMonitor this dialog attaches.
     */
    private BasicJsInterface basicJsInterface;

    public UserCenterDialog(Activity activity, String url) {
        // The builder makes the window match the parent width and lets the dialog be cancelled.
        super(activity, url, 2, new AbsDialog.Builder()
            .layout(Res.layout("thee_ope_uc_dialog"))
            .width(WindowManager.LayoutParams.MATCH_PARENT)
            .transition(Res.style("thee.Operate.Anim.New.UserCenterDialog"))
            .theme(Res.style("thee.Operate.UserCenterDialog.Theme"))
            .cancelable(true));
        ownerActivity = activity;
    }

    @Override
    public void show() {
        super.show();

        UserCenterNewHandler.adjustDialogLayout(this);
        // Removing before adding keeps repeated show() calls from registering the callback twice
        // in the application's list.
        ownerActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
        ownerActivity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
        OperateProvider.getInstance().addUserObserver(this);
        userCenterReceiver = UserCenterNewHandler.registerCloseReceiver(ownerActivity, this);
        // Forwards each network type change to the page; the web view may not exist yet, hence the
        // null check.
        NetworkChange.register(ownerActivity, networkType -> {
            if (webView != null) {
                webView.invokeJsMethod("fabJsApi.networkChange", networkType);
            }
        });
        UserCenterNewHandler.applyNotchLayout(getWindow());
        displayListener = new UserCenterNewHandler.CustomDisplayListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                // Notch layout is only reapplied while the owner activity is still valid, but the
                // immersive flags are reapplied on every display change.
                super.onDisplayChanged(displayId);

                //屏幕发生变化时，重新调整刘海屏
                if (AlChecker.isActivityValid(ownerActivity)) {
                    UserCenterNewHandler.applyNotchLayout(getWindow());
                }

                applyImmersiveLayout();
            }
        };
        UserCenterNewHandler.registerDisplayListener2(ownerActivity, displayListener);

        //有挂起的充值时通知页面
        if (webView != null && ApiRecharge.getInstance().hasPendingRecharge()) {
            webView.invokeJsMethod("fabJsApi.onRecharge");
            ApiRecharge.getInstance().clearPendingRecharge();
        }

        //注册聊天相关能力
        if (OperateProvider.getInstance().getConfigModel().chatConfig.isEnabled()) {
            // Forwards each push result body to the chat interface in list order; results are
            // dropped when no chat interface exists.
            messageListener = pushResults -> {
                if (chatJsInterface != null) {
                    for (PushResult next : pushResults) {
                        chatJsInterface.onMessage(next.getBodyJson());
                    }
                }
            };
            OperateProvider.getInstance().getInstantMessage().addMessageListener(messageListener);
        }

        AlLog.v("[FAB] on Dialog show");

        attachKeyboardMonitor();
    }

    /**
     * Navigation is hidden only when options exist and are not portrait; with null options only
     * the immersive flags are applied.
     */
    private void applyImmersiveLayout() {
        // 全面屏的适配
        TheeOptions options = TheeOperate.getOptions();
        if (options != null && !options.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getWindow());
        }
        UserCenterNewHandler.applyImmersiveFlags(getWindow());
    }

    @Override
    public void initWebView() {
        // Registers the JS interfaces under "basicNativeApi", "ssbq_chat" (chat only),
        // "fabNativeApi" (only with a window) and the native object's own name.
        super.initWebView();

        webView.setTranslate();

        basicJsInterface = new BasicJsInterface(ownerActivity, webView);
        webView.addJsInterface(basicJsInterface, "basicNativeApi");
        ownerActivity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);

        //注册聊天能力
        if (OperateProvider.getInstance().getConfigModel().chatConfig.isEnabled()) {
            chatJsInterface = new ChatJsInterface(webView);
            webView.addJsInterface(chatJsInterface, "ssbq_chat");
        }

        Window window = getWindow();
        if (window != null) {
            UserCenterJsInterface ucJsInterface = new UserCenterJsInterface(ownerActivity, webView, window.getDecorView());
            webView.addJsInterface(ucJsInterface, "fabNativeApi");
        }

        IOperateNative nativeInterface = OperateProvider.getInstance().getDllHelper().newImplNative(webView);
        webView.addJsInterface(nativeInterface, nativeInterface.name());

        webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the first progress callback changes the placeholder; clearing the flag
                // makes later progress updates do nothing.
                if (pendingLoad) {
                    UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                    pendingLoad = false;
                }
            }
        });

        webView.setMediaPlaybackRequiresUserGesture();

        // Set before the page has loaded, so back redirection can start as soon as the entry URL
        // matches.
        pageReady = true;

        //重写后退键
        setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                AlLog.v("### intercept back key pressed event");
                if (isBackRedirectNeeded()) {
                    webView.invokeJsMethod("fabJsApi.onBackKeyEvent");
                    AlLog.v("### consume this event on js/html this time");
                    return true;
                }
            }
            return false;
        });

        ImageView loadingView = findViewById(Res.id("thee_ope_id_placeholder_loading_iv"));
        loadingView.setBackgroundResource(Res.drawable("thee_ope_uc_loading_animation_list"));
        // The cast relies on the background resource being an animation list.
        loadingAnimation = (AnimationDrawable) loadingView.getBackground();
        loadingAnimation.start();
    }

    /**
     * Resume of the owner activity rebuilds the keyboard monitor with the saved height; pause of
     * any activity saves the height and releases the monitor.
     */
    private final ActivityLifecycle lifecycleCallback = new ActivityLifecycle() {

        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);

            Window window = getWindow();
            if (window != null && activity == ownerActivity) {
                UserCenterNewHandler.applyNotchLayout(window);

                keyboardMonitor = new KeyboardMonitor(window, savedVisibility);
                keyboardMonitor.attach(basicJsInterface);
            }
            AlLog.v("[FAB] onActivityResumed: %s", activity.getClass().getName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);

            if (keyboardMonitor != null) {
                int visibility = keyboardMonitor.getKeyboardHeight();
                // A zero height is not saved, so the earlier value survives: a pause with the
                // keyboard at 800 saves 800, and a later pause with it closed (0) leaves 800.
                if (visibility != 0) {
                    savedVisibility = visibility;
                }
                keyboardMonitor.release();
                keyboardMonitor = null;
            }
            AlLog.v("[FAB] onActivityPaused: %s, %s", activity.getClass().getName(), savedVisibility);
        }
    };

    private void attachKeyboardMonitor() {
        Window window = getWindow();
        if (window != null) {
            // The first monitor after show() is built with false instead of a saved height.
            keyboardMonitor = new KeyboardMonitor(window, false);
            keyboardMonitor.attach(basicJsInterface);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            applyImmersiveLayout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: it goes to the page when redirection applies, otherwise
        // the dialog is cancelled and the fab controller is told the user center is hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBackRedirectNeeded()) {
                webView.invokeJsMethod("fabJsApi.onBackPressed");
            } else {
                cancel();
                OperateProvider.getInstance().getFabController().onShowSourceHidden(FabController.ShowSource.USER_CENTER);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive layout is reapplied on every focus change, gained or lost.
        applyImmersiveLayout();

        if (hasFocus) {
            if (!TheeOperate.getOptions().isPortrait()) {
                // Posted so the width reset runs on the view's message queue after the current
                // layout; the cast relies on the web view's parent being a RelativeLayout.
                webView.post(() -> {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    webView.setLayoutParams(layoutParams);
                });
            }
        }
    }

    /**
     * Overridden with an empty body, so the superclass handling does not run.
     */
    @Override
    public void onDetachedFromWindow() {
        // do nothing
    }

    /**
     * Observers, message listener and close receiver are removed before super.dismiss(); network,
     * display and lifecycle listeners are removed after it, and the fab controller is notified
     * last.
     */
    @Override
    public void dismiss() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
        OperateProvider.getInstance().removeUserObserver(this);
        OperateProvider.getInstance().getInstantMessage().removeMessageListener(messageListener);
        UserCenterNewHandler.unregisterCloseReceiver(ownerActivity, userCenterReceiver);

        super.dismiss();

        NetworkChange.unregister(ownerActivity);
        UserCenterNewHandler.unregisterDisplayListener2(ownerActivity, displayListener);
        ownerActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);

        if (keyboardMonitor != null) {
            keyboardMonitor.release();
        }

        OperateProvider.getInstance().getFabController().onShowSourceHidden(FabController.ShowSource.USER_CENTER);
    }

    /**
     * Looks up the recovery URL stored for pageUrl and compares it with the web view's entry URL;
     * a null web view or a failed page gives false.
     */
    public boolean isBackRedirectNeeded() {
        if (webView == null) {
            return false;
        }

        String bkUrl = NetworkContext.recovery().lookup(pageUrl);
        String prevUrl = webView.getEntryUrl();
        AlLog.v("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);

        return prevUrl.equals(bkUrl) && pageReady;
    }

    public void setPageReady(boolean pageReady) {
        this.pageReady = pageReady;
    }

    public void clearPage() {
        // Posted to the owner's UI thread because WebView calls must come from the thread that
        // created it, letting callers use this from any thread.
        ownerActivity.runOnUiThread(() -> {
            if (webView != null) {
                webView.loadUrl("about:blank");
            }
        });
    }

    @Override
    public void onStart() {
        // The web view's resume and pause follow the dialog's start and stop.
        super.onStart();
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
    }

    @Override
    public void onUrlError(String url, String msg) {
        // Shows the error container over the page and sets pageReady false, so back now cancels
        // the dialog.
        super.onUrlError(url, msg);

        //当错误界面出现的时候，隐藏加载流程
        View container = findViewById(Res.id("thee_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        UserCenterNewHandler.setPlaceholderVisibility(this, View.GONE);
        pageReady = false;

        //处理重新加载
        errorView.findViewById(Res.id("thee_webview_error_view_container")).setOnClickListener(v -> {
            if (!AlChecker.isNetworkValid()) {
                return;
            }
            UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            webView.reloadUrl(pageUrl);
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any login status change dismisses the user center; only onLogin first notifies the page
        // through fabJsApi.onUserChange.
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            if (webView != null && status == UserProvider.LoginStatus.onLogin) {
                webView.invokeJsMethod("fabJsApi.onUserChange");
            }
            UserCenterNewHandler.dismissUserCenter(ownerActivity);
        }
    }
}
