/*
 * Window and activity helpers. Each Activity overload null-checks the activity and forwards its
 * window, and each Window operation catches any Throwable, so a failing device call only logs. The
 * remaining helpers show short toasts and start activities through AlContext, returning false
 * instead of throwing when a start fails.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class ActivityExt {
    public static void enableHddAccelerate(Activity activity) {
        if (activity != null) {
            enableHddAccelerate(activity.getWindow());
        }
    }

    /**
     * The mask equals the value, so only the hardware-accelerated bit changes and the window's
     * other flags are untouched.
     */
    public static void enableHddAccelerate(Window window) {
        if (window != null) {
            try {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );
            } catch (Throwable e) {
                AlLog.wtf(e, "enable hardware accelerate failed: %s", e.getMessage());
            }
        }
    }

    public static void hideVirtualNavigation(Activity activity) {
        if (activity != null) {
            hideVirtualNavigation(activity.getWindow());
        }
    }

    /**
     * Requests a sticky immersive layout that hides the navigation and status bars and lets
     * content draw behind them; in sticky mode the bars hide again after the user swipes them in.
     */
    public static void hideVirtualNavigation(Window window) {
        if (window != null) {
            try {
                // 隐藏底部虚拟导航键
                window.getDecorView().setSystemUiVisibility(
                         View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
                // V2199A 机型不添加半透明导航栏标志
                if (!"V2199A".equals(Device.Model)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                // Add flag to draw system bar background color
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Zero alpha makes the bar fully transparent; the color applies because the flag
                // above has the window draw the system bar backgrounds.
                window.setNavigationBarColor(0x00000000);
            } catch (Throwable e) {
                AlLog.wtf(e, "hide virtual key layout failed: %s", e.getMessage());
            }
        }
    }

    // === static helpers ===

    public static void toast(CharSequence text) {
        //noinspection ConstantConditions
        if (AlContext.appContext() != null && !TextUtils.isEmpty(text)) {
            // Null or empty text shows nothing, as does a missing context.
            Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void toast(int resId) {
        //noinspection ConstantConditions
        if (AlContext.appContext() != null) {
            Toast.makeText(AlContext.appContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The flag is added to the caller's own intent object; any exception, including one from a
     * null intent, yields false.
     */
    public static boolean start(Intent intent) {
        try {
            // start activity outside by FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AlContext.appContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            // The transition extra defaults to true, so an intent that sets it false gets the
            // platform fade; otherwise the configured start animations apply.
            boolean useTransition = intent == null || intent.getBooleanExtra("AbsActivity.KEY_USE_TRANSITION", true);
            if (useTransition) {
                AlContext.Options options = AlContext.options();
                if (options != null) {
                    activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                }
            } else {
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
