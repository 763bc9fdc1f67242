/*
 * Moves the game's rendering view into a floating overlay when the app goes to the background and
 * puts it back when the app returns. setup stores the config and registers an app-state callback.
 * Backgrounding calls scheduleShowDelayed, which posts MSG_SHOW to the main-looper handler 500 ms
 * later, and foregrounding calls requestHide, which posts MSG_HIDE. The handler runs showFloater,
 * which moves the view found by GameViewHelper into a FloaterContainer, or cancels a queued show
 * and runs restoreView to put the view back at its old index.
 */
package com.mivaria.operate.impl.floater;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivaria.operate.dll.AppStateCallback;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLDevice;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.List;

public class Floater {

    /**
     * Delay between a background event and the show; a foreground event inside this window cancels
     * the show, because MSG_HIDE removes the still-queued MSG_SHOW.
     */
    public static final int SHOW_DELAY_MS = 500;
    public static final int MSG_SHOW = 1;
    public static final int MSG_HIDE = 2;
    /**
     * Time in ms of the last overlay permission request or switch-on, and -1 until either happens.
     * showFloater compares it against a five-minute window to choose the tracked referrer.
     */
    public static long lastShowTime = -1;
    public FloaterConfig config;
    public FloaterContainer container;
    /**
     * Parent the game view was taken from, together with childIndex. showFloater records both so
     * that restoreView can put the view back in the same slot.
     */
    public ViewGroup parentView;
    public GameViewHelper viewHelper;
    public int childIndex;
    /**
     * Orientation the current container was built for; when the provider reports another
     * orientation, showFloater builds a new container.
     */
    public boolean portrait;
    /**
     * Set by a close click. It makes MSG_HIDE skip the restore and makes restoreView resume the
     * view with false. showFloater clears it each time it runs.
     */
    public boolean closing;
    /**
     * True from a scheduled show until requestHide. It blocks a second schedule and is the only
     * condition for sending MSG_HIDE.
     */
    public boolean showPending;
    /**
     * Set as soon as any show is scheduled; onResume acts only while it is still false.
     */
    public boolean shownOnce;
    public static boolean hasOverlayPermission(Context context) {
        return FloatPermissionUtil.INSTANCE.hasPermission(context);
    }

    /**
     * Asks FloatPermissionUtil for the overlay permission and stamps lastShowTime whether or not
     * it is granted. The tracked referrer records which of the two paths was taken.
     */
    public static boolean checkOverlayPermission(Context context) {
        boolean granted = FloatPermissionUtil.INSTANCE.requestPermission(context);
        Floater.lastShowTime = System.currentTimeMillis();
        if (granted) {
            Tracker.make("float_window_execute").put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_open_alert_permission")));
        } else {
            Tracker.make("float_window_execute").put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_system_config_dialog")));
        }
        return granted;
    }

    /**
     * Each guard returns silently: multi-window mode on API 24 and above, a show already pending,
     * the per-user switch off, no overlay permission, or the config switch off. Only when every
     * guard passes are the flags set and MSG_SHOW posted, with the animate flag boxed in
     * message.obj.
     */
    public final void scheduleShowDelayed(Activity activity, boolean animate) {
        if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode()) {
            return;
        }
        if (this.showPending) {
            return;
        }
        if (!this.isSwitchEnabled()) {
            return;
        }
        if (!FloatPermissionUtil.INSTANCE.hasPermission(activity)) {
            return;
        }
        if (!this.config.switched) {
            return;
        }
        this.showPending = true;
        this.shownOnce = true;
        Message message = Message.obtain(this.handler, MSG_SHOW);
        message.obj = animate;
        this.handler.sendMessageDelayed(message, SHOW_DELAY_MS);
    }

    /**
     * Forwards the touch to the container's content; it does nothing until a container has been
     * built.
     */
    public void dispatchTouch(MotionEvent motionEvent) {
        if (this.container != null) {
            this.container.dispatchContentTouchEvent(motionEvent);
        }
    }

    /**
     * 获取悬浮窗是否显示状态
     */
    public boolean isShowPending() {
        // Returns the pending-show flag, which is true from a scheduled show until the next
        // requestHide.
        return showPending;
    }

    /**
     * Does nothing unless a show is pending. MSG_HIDE is sent with no delay, so it is handled
     * before a still-queued MSG_SHOW and removes it.
     */
    public final void requestHide() {
        if (this.showPending) {
            Message.obtain(this.handler, MSG_HIDE).sendToTarget();
            this.showPending = false;
        }
    }

    /**
     * Until a show has been scheduled once, this schedules one and hides it at once. MSG_HIDE is
     * due now while MSG_SHOW is due 500 ms later, so the hide runs first and removes the show. The
     * lasting effect is that shownOnce becomes true when all the checks passed.
     */
    public void onResume(Activity activity) {
        if (!this.shownOnce) {
            this.scheduleShowDelayed(activity, true);
            this.requestHide();
        }
    }

    /**
     * The switch is stored per user id, and a null or empty id stores nothing. Only a change from
     * off to on stamps lastShowTime and records the switch referrer; turning it on while it is
     * already on just rewrites the preference.
     */
    public void setSwitchEnabled(boolean enabled) {
        String uid = DLLImplApk.singleton().getProvider().getUid();
        if (uid != null) {
            if (uid.isEmpty()) {
                return;
            }
            if (enabled) {
                if (!this.isSwitchEnabled()) {
                    Floater.lastShowTime = System.currentTimeMillis();
                    Tracker.make("float_window_execute").put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_fab_switch")));
                }
            }
            SdkPreference.set(uid, enabled);
        }
    }

    /**
     * Reads the per-user switch. It is false when the id is null or empty, or when no value is
     * stored.
     */
    public boolean isSwitchEnabled() {
        String uid = DLLImplApk.singleton().getProvider().getUid();
        if (uid != null) {
            if (uid.isEmpty()) {
                return false;
            }
            return SdkPreference.get(uid, false);
        }
        return false;
    }

    /**
     * Only a config with switched set registers the callback, builds the view finder and installs
     * the hooks. The config is stored in either case, so scheduleShowDelayed later sees switched
     * false and returns.
     */
    public void setup(Activity activity, FloaterConfig floaterConfig) {
        if (floaterConfig.switched) {
            this.registerAppStateListener(activity);
            // The demo package name makes GameViewHelper accept a RelativeLayout as the game view.
            boolean demoPackage = DLLImplApk.singleton().getMainPkgName().equals("com.mivaria.operate.demo");
            this.viewHelper = new GameViewHelper(demoPackage, floaterConfig.gameContainer);
            if (!DLLDevice.isHookDisabled()) {
                try {
                    HookUtil.getInstance().installHooks(floaterConfig);
                } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
                    floaterConfig.switched = false;
                    AlLog.e("[GT] floater error libpine.so not found");
                }
            }
            this.portrait = DLLImplApk.singleton().getProvider().isPortrait();
        }
        this.config = floaterConfig;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        ExceptionHandlerDelegate.setHandler(exceptionHandler);
    }

    public final void registerAppStateListener(final Activity activity) {
        DLLImplApk.singleton().getProvider().setAppStateListener(new AppStateCallback() {

            @Override
            public void onAppBackground() {
                AlLog.e("[GT] floater onAppBackground");
                Floater.this.scheduleShowDelayed(activity, false);
            }

            @Override
            public void onAppForeground() {
                AlLog.e("[GT] floater onAppForeground");
                Floater.this.requestHide();
            }
        });
    }


    /**
     * Returns the container's content size, or (-1, -1) when no container has been built yet.
     */
    public Point getWindowPosition() {
        if (this.container != null) {
            final FloaterContainer floaterContainer = this.container;
            return floaterContainer.getContentSize();
        }
        return new Point(-1, -1);
    }

    /**
     * Starts the activity's own class again with that flag set; the return-to-game handling uses
     * this as its fallback.
     */
    public final void restartActivity(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(131072);
        activity.startActivity(intent);
    }

    /**
     * Runs through MSG_SHOW on the main looper. When no game view is found it returns null before
     * touching the container, the parent or the tracker.
     */
    public final ProxyView showFloater(boolean animate) {
        final Activity activity;
        this.closing = false;
        activity = DLLImplApk.singleton().getProvider().gameActivity();
        final ProxyView proxyView1 = this.viewHelper.findGameView(activity);
        if (proxyView1.getView() == null) {
            return null;
        }
        TrackEvent trackEvent = Tracker.opt("float_window_execute");
        long now = System.currentTimeMillis();
        // Example: with lastShowTime stamped six minutes ago, 360000 ms exceeds 300000, so the
        // keep-open referrer is added. The event is committed in every case.
        if (Floater.lastShowTime == -1 || now - Floater.lastShowTime > 5 * 60 * 1000) {
            trackEvent.put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_keep_open")));
        }
        trackEvent.commit();
        boolean currentPortrait = DLLImplApk.singleton().getProvider().isPortrait();
        // The container is rebuilt when none exists or the orientation changed since it was last
        // built. The fresh value just read is stored and used to build it.
        if (this.container == null || currentPortrait != this.portrait) {
            this.portrait = currentPortrait;
            // The listener captures proxyView1 and activity from the show that built this
            // container. A container reused by a later show keeps those first values.
            this.container = new FloaterContainer(activity.getApplication(), this.portrait, new OnOperateClickListener() {

                @Override
                public void onFullScreenClick() {
                    Tracker.take("float_window_mode_click").put("item_type", DLLRes.getString(Res.string("thee_ope_event_str_return_game"))).commit();
                    String packageName = DLLImplApk.singleton().getMainPkgName();
                    // Getting back to the game depends on the platform and permission. On
                    // HarmonyOS the activity is restarted. Without the reorder-tasks permission,
                    // the package's launch intent is started. Otherwise every running task, among
                    // up to 100, whose top activity belongs to the package is moved to front, and
                    // the activity is restarted when none matches.
                    if (Device.isHarmonyOs()) {
                        Floater.this.restartActivity(activity);
                    } else {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.REORDER_TASKS) != 0) {
                            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                            if (null != intent) {
                                activity.startActivity(intent);
                            }
                        } else {
                            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningTaskInfo> infoList = activityManager.getRunningTasks(100);
                            boolean flag = false;
                            for (ActivityManager.RunningTaskInfo info : infoList) {
                                if (info == null || info.topActivity == null) {
                                    continue;
                                }
                                if (info.topActivity.getPackageName().equals(packageName)) {
                                    activityManager.moveTaskToFront(info.id, 0);
                                    // Each matching task also gets timed retries, starting from a
                                    // count of 0.
                                    Floater.this.scheduleBringToFront(activity, activityManager, info, 0);
                                    flag = true;
                                }
                            }
                            if (!flag) {
                                Floater.this.restartActivity(activity);
                            }
                        }
                    }
                }

                @Override
                public void onResized() {
                    String jsCode = Floater.this.buildResizeScript(false);
                    if (proxyView1.getView() instanceof WebView && jsCode != null) {
                        WebView webView = (WebView) proxyView1.getView();
                        webView.evaluateJavascript(jsCode, null);
                    }
                }

                @Override
                public void onCloseClick() {
                    Tracker.take("float_window_mode_click").put("item_type", DLLRes.getString(Res.string("thee_ope_event_str_close"))).commit();
                    // Set before restoring, so that restoreView resumes the view with false and a
                    // later MSG_HIDE skips restoring.
                    Floater.this.closing = true;
                    Floater.this.restoreView(proxyView1);
                }
            });
        }
        // The parent and index must be read before removeView; once removed, the view has no
        // parent and indexOfChild no longer finds it.
        this.parentView = (ViewGroup) proxyView1.getView().getParent();
        // The view is paused while it moves between parents and is resumed with true once it is
        // attached to the container.
        proxyView1.pause();
        if (this.parentView != null) {
            this.childIndex = this.parentView.indexOfChild(proxyView1.getView());
            this.parentView.removeView(proxyView1.getView());
        }
        this.container.attach(proxyView1.getView(), animate);
        proxyView1.resume(true);
        proxyView1.getView().setVisibility(View.VISIBLE);
        // Passes the container's size, in density-independent units, to a WebView game through the
        // configured script.
        String jsCode = this.buildResizeScript(false);
        if (proxyView1.getView() instanceof WebView && jsCode != null) {
            WebView webView = (WebView) proxyView1.getView();
            webView.evaluateJavascript(jsCode, null);
        }
        return proxyView1;
    }
    /**
     * Does the reverse of showFloater. It does nothing when no container exists or the view is
     * null, which covers MSG_HIDE arriving when no show ever ran.
     */
    public final void restoreView(ProxyView proxyView) {
        if (this.container != null && proxyView != null) {
            proxyView.pause();
            this.container.detach();
            // The view is first removed from whatever now holds it, normally the container,
            // because a view with a parent cannot be added to another one.
            if (proxyView.getView().getParent() != null) {
                ((ViewGroup) proxyView.getView().getParent()).removeView(proxyView.getView());
            }
            // Only a visible view goes back into parentView at childIndex; an invisible view stays
            // detached.
            if (proxyView.getView().getVisibility() == View.VISIBLE) {
                if (this.parentView != null) {
                    this.parentView.addView(proxyView.getView(), this.childIndex);
                }
            }
            proxyView.resume(!this.closing);
            // The full content size from the provider is passed here, not the container size.
            String jsCode = this.buildResizeScript(true);
            if (proxyView.getView() instanceof WebView && jsCode != null) {
                WebView webView = (WebView) proxyView.getView();
                webView.evaluateJavascript(jsCode, null);
            }
        }
    }

    /**
     * One retry step for bringing the game task to front. It stops once the count exceeds 5 or the
     * app is in the foreground; otherwise it moves the task again and schedules the next step.
     * Trace: a schedule with 0 calls this with 1 after 1000 ms, counts 1 to 5 each move and
     * reschedule, and count 6 returns, so there are at most five extra moves about a second apart.
     */
    public final void bringToFrontIfNeeded(int i, Context context, ActivityManager activityManager, ActivityManager.RunningTaskInfo info) {
        if (i > 5) {
            return;
        }
        if (this.isAppForeground(context)) {
            return;
        }
        activityManager.moveTaskToFront(info.id, 0);
        this.scheduleBringToFront(context, activityManager, info, i);
    }

    /**
     * Returns null when jsFunc is null or empty. Pixel sizes are divided by the screen density and
     * quoted with a px suffix. A 1080 by 720 container at density 3.0 gives '360.0px' and
     * '240.0px', which replace every #windowWidth# and #windowHeight# in the script.
     */
    public final String buildResizeScript(boolean fullContent) {
        if (this.config.jsFunc != null) {
            String jsFunc = this.config.jsFunc;
            if (TextUtils.isEmpty(jsFunc)) {
                return null;
            }
            float density = DLLRes.resource().getDisplayMetrics().density;
            Pair<Integer, Integer> pair = DLLImplApk.singleton().getProvider().getContentSize();
            String width = !fullContent ? String.format("'%s'", (float) this.container.getContentSize().x / density + "px") : String.format("'%s'", (float) pair.first / density + "px");
            String height = !fullContent ? String.format("'%s'", (float) this.container.getContentSize().y / density + "px") : String.format("'%s'", (float) pair.second / density + "px");
            return this.config.jsFunc.replaceAll("#windowWidth#", width).replaceAll("#windowHeight#", height);
        }
        return null;
    }

    /**
     * True when any running process has importance 100 and the same name as this app's process. A
     * null list is logged and counts as background.
     */
    public final boolean isAppForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processInfoList = ((ActivityManager) context.getSystemService("activity"))
                .getRunningAppProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processInfoList) {
                if (runningAppProcessInfo.importance == 100
                        && runningAppProcessInfo.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        } else {
            AlLog.e("[GT] floater runningAppProcessInfoList is null");
        }
        return false;
    }

    /**
     * Posts the next bringToFrontIfNeeded step on the main-looper handler 1000 ms later, with the
     * count raised by one.
     */
    public final void scheduleBringToFront(final Context context, final ActivityManager activityManager, final ActivityManager.RunningTaskInfo runningTaskInfo, final int i) {
        this.handler.postDelayed(new Runnable() {

            @Override
            public final void run() {
                Floater.this.bringToFrontIfNeeded(i + 1, context, activityManager, runningTaskInfo);
            }
        }, 1000);
    }

    /**
     * Drops every queued show, hide and bring-to-front message and the parent reference; the
     * container and the flags are left unchanged.
     */
    public void release() {
        this.handler.removeCallbacksAndMessages(null);
        this.parentView = null;
    }


    /**
     * pendingView keeps the view returned by the last MSG_SHOW. MSG_HIDE first removes any
     * MSG_SHOW still queued, then restores that view unless the user closed the floater.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        public ProxyView pendingView;

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            if (what == MSG_SHOW) {
                this.pendingView = Floater.createProxyView(Floater.this, (Boolean) message.obj);
            } else if (what == MSG_HIDE) {
                Floater.getHandler(Floater.this).removeMessages(MSG_SHOW);
                if (!Floater.isClosing(Floater.this)) {
                    Floater.attachView(Floater.this, this.pendingView);
                }
            }
        }
    };

    /**
     * The static methods below forward one to one to instance members; setClosing returns the
     * value it assigns.
     */
    public static Handler getHandler(Floater floater) {
        return floater.handler;
    }

    public static void attachView(Floater floater, ProxyView proxyView) {
        floater.restoreView(proxyView);
    }

    public static void requestHide(Floater floater) {
        floater.requestHide();
    }

    public static boolean setClosing(Floater floater, boolean closing) {
        return floater.closing = closing;
    }

    public static void relaunchActivity(Floater floater, Activity activity) {
        floater.restartActivity(activity);
    }

    public static ProxyView createProxyView(Floater floater, boolean animate) {
        return floater.showFloater(animate);
    }

    public static void scheduleShow(Floater floater, Activity activity, boolean animate) {
        floater.scheduleShowDelayed(activity, animate);
    }

    public static boolean isClosing(Floater floater) {
        return floater.closing;
    }

    public static void scheduleBringToFront(Floater floater, Context context, ActivityManager activityManager, ActivityManager.RunningTaskInfo runningTaskInfo, int i) {
        floater.scheduleBringToFront(context, activityManager, runningTaskInfo, i);
    }

    public static String getResizeScript(Floater floater, boolean fullContent) {
        return floater.buildResizeScript(fullContent);
    }
}
