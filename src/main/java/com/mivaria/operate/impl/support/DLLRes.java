/*
 * Reads strings, colors, drawables, layouts and screen metrics from the implementation apk's
 * Resources. When the apk supplies none, it falls back to the application context's Resources.
 * Every helper goes through resource(), so the source is looked up again on each call.
 */
package com.mivaria.operate.impl.support;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlContext;

/**
 * <p>
 * Resources of the implementation apk (the host's when the implementation is built in)
 */
public class DLLRes {
    public static Resources resource() {
        Resources resources = DLLImplApk.singleton().getResources();
        // A null from the apk singleton selects the host application's resources.
        return resources != null ? resources : AlContext.appContext().getResources();
    }

    public static String getString(int id) {
        return resource().getString(id);
    }

    public static String getString(int id, Object... args) {
        return resource().getString(id, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        return resource().getColor(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id);
    }

    public static View inflate(Activity activity, int layout) {
        // Inflates with the implementation's inflater for this activity and with no parent view.
        return DLLImplApk.singleton().getLayoutInflator(activity).inflate(layout, null);
    }

    public static int dip2px(float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dip * resource().getDisplayMetrics().density + 0.5f);
    }

    public static int screenWidth() {
        return resource().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return resource().getDisplayMetrics().heightPixels;
    }
}
