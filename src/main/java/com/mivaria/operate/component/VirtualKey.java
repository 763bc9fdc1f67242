package com.mivaria.operate.component;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

/**
 * The system navigation bar (virtual keys): whether it shows and how tall it is.
 */
public class VirtualKey {

    /** Whether the navigation bar was showing at the last isNavBarShown(). */
    public static boolean navBarVisible;

    /**
     * Also stores the result in navBarVisible. No app context counts as not shown.
     */
    public static boolean isNavBarShown() {
        Context context = com.mivaria.operate.support.AlContext.appContext();
        if (context == null) {
            return navBarVisible = false;
        }
        Resources res = context.getResources();
        // Framework resource looked up by name; an id of 0 (not found) counts as not shown.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean shown = id != 0 && res.getBoolean(id);
        // Any failure reading the setting leaves the resource's answer in place.
        try {
            // gesture navigation hides the bar ("navigation_gesture_on" on some devices)
            if (Settings.Global.getInt(context.getContentResolver(), "navigation_gesture_on", 0) != 0) {
                shown = false;
            }
        } catch (Exception ignored) {
        }
        return navBarVisible = shown;
    }

    /**
     * Height of the navigation bar in px; 0 when it is not shown, unless force.
     */
    public static int getVirtualKeyHeight(boolean force, Context context) {
        // force skips the visibility check and returns the configured height even when the bar is
        // hidden. The check itself uses the app context, not this one.
        if (context == null || (!force && !isNavBarShown())) {
            return 0;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }
}
