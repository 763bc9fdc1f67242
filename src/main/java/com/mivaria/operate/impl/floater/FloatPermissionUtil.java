/*
 * Checks and requests the overlay permission through system settings, using one shared INSTANCE.
 */
package com.mivaria.operate.impl.floater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * <p>
 * Overlay (draw over other apps) permission
 */
public final class FloatPermissionUtil {
    public static final FloatPermissionUtil INSTANCE = new FloatPermissionUtil();

    public boolean hasPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it opens this package's
     * overlay settings screen and returns false at once, so callers must check again later.
     */
    public boolean requestPermission(Context context) {
        if (hasPermission(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets the settings screen start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }
}
