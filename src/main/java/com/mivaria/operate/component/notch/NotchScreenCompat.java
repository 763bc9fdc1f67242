package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

import java.util.List;

/**
 * The screen's notch (display cutout): its size and place, read from the game activity's window,
 * and the window setting that lets the SDK's windows use the cutout area when the game asks for it.
 */
public class NotchScreenCompat {

    /**
     * Static and shared by every instance; only detectNotch() writes them.
     */
    public static int notchWidth;
    public static int notchHeight;
    public static boolean notchCentered;

    /** Reads the cutout of the game activity's window (API 28+); none is 0 x 0. */
    public void detectNotch() {
        // Reset first, so a skipped or failed read never leaves an earlier cutout behind.
        notchWidth = 0;
        notchHeight = 0;
        notchCentered = false;
        Activity activity = OperateProvider.getInstance().getActivity();
        if (activity == null || Build.VERSION.SDK_INT < 28) {
            return;
        }
        // getRootWindowInsets() is null while the decor view is not attached, so this gives 0 x 0
        // before the window is shown.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return;
        }
        List<Rect> rects = cutout.getBoundingRects();
        if (rects.isEmpty()) {
            return;
        }
        // Only the first bounding rect counts; any further cutout is ignored.
        Rect r = rects.get(0);
        notchWidth = r.width();
        notchHeight = r.height();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Centred when the notch's centre is less than one notch width from mid-screen. Screen
        // 1080 with rect 440..640 gives |540 - 540| = 0 < 200, so centred. Rect 0..100 gives 490 ≥
        // 100, so not centred.
        notchCentered = Math.abs(r.centerX() - screenWidth / 2) < r.width();
    }

    public static int getNotchWidth() {
        return notchWidth;
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    public static boolean isNotchCentered() {
        return notchCentered;
    }

    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** Lets a window use the cutout area when notch compatibility is on. */
    public static void applyCutoutMode(WindowManager.LayoutParams params) {
        // Set only on API 28+ and only when compatNotchScreen is on; otherwise the params stay as
        // they were.
        if (params != null && Build.VERSION.SDK_INT >= 28 && AlContext.options().compatNotchScreen) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    public static void applyCutoutToActivityWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        applyCutoutMode(params);
        // The window changes only once the edited attributes are set back.
        window.setAttributes(params);
    }
}
