/*
 * Helpers for the user centre dialog. They set the window to full size, notch and immersive modes,
 * and register display listeners on the main looper. They show or hide the loading placeholder. A
 * close broadcast, whose action includes the process id, dismisses every registered dialog. Each
 * register call needs its matching unregister call.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;

/**
 * Window, broadcast and display helpers of the user centre dialog.
 */
public class UserCenterNewHandler {
    /** Closes every user centre of this process (in-app broadcast). */
    public static final String CLOSE_ACTION = "close.user.center" + Process.myPid();

    public static void adjustDialogLayout(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the dialog window to fill the screen in both directions. This does nothing
            // when the dialog has no window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * One receiver is made per dialog, and the caller must keep it to pass to
     * unregisterCloseReceiver later.
     */
    public static BroadcastReceiver registerCloseReceiver(Activity activity, final UserCenterDialog dialog) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Dismiss errors are swallowed, so a dialog whose window is already gone does
                    // not crash the broadcast.
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
            }
        };
        ReceiverCompat.registerReceiver(receiver, new IntentFilter(CLOSE_ACTION));
        return receiver;
    }

    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        ReceiverCompat.unregisterReceiver(receiver);
    }

    /**
     * Sends the close action through ReceiverCompat, which reaches every receiver made by
     * registerCloseReceiver.
     */
    public static void dismissUserCenter(Activity activity) {
        ReceiverCompat.notifyReceiver(activity, new Intent(CLOSE_ACTION));
    }

    /** Lets the page draw under a notch (cutout) on the short edges. */
    public static void applyNotchLayout(Window window) {
        // The cutout mode field exists only from Android P (API 28), so older devices are left
        // unchanged.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    public static void applyImmersiveFlags(Window window) {
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        // The new flags are added to the current ones, so flags already set on the decor view stay
        // in place.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void registerDisplayListener2(Activity activity, CustomDisplayListener listener) {
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (manager != null && listener != null) {
            // The main-looper handler makes display events arrive on the main thread. Null
            // managers or listeners are ignored.
            manager.registerDisplayListener(listener, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * This must get the same listener object that was registered, or nothing is removed.
     */
    public static void unregisterDisplayListener2(Activity activity, CustomDisplayListener listener) {
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (manager != null && listener != null) {
            manager.unregisterDisplayListener(listener);
        }
    }

    /** The loading placeholder shown over the page until it is ready. */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        // This does nothing when the dialog's layout has no placeholder view.
        View placeholder = dialog.findViewById(Res.id("thee_ope_id_placeholder_container"));
        if (placeholder != null) {
            placeholder.setVisibility(visibility);
        }
    }

    public static void setPlaceholderParentVisibility(View root, int visibility) {
        // Looks up the placeholder's parent inside the given root view, so it works before a
        // dialog exists. A missing view is ignored.
        View parent = root.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (parent != null) {
            parent.setVisibility(visibility);
        }
    }

    /**
     * Display listener whose events the user centre overrides as it needs.
     */
    public static class CustomDisplayListener implements DisplayManager.DisplayListener {
        /**
         * Each callback does nothing by default, so a subclass overrides only the events it needs.
         */
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }
}
