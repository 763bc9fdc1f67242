/*
 * Static access to the app's resources. The name lookups turn a name and type into an id through
 * Resources.getIdentifier and give 0 without a context. The getters and size helpers read from
 * resource() directly and expect the context to be set.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/**
 * Resolves resources by name in the app package through {@link AlContext#appContext()}. A name
 * that is not found, or a lookup before the context is set, gives 0.
 */
public class Res {

    public static Resources resource() {
        Context context = AlContext.appContext();
        // null before the app context is available.
        return context == null ? null : context.getResources();
    }

    private static int identifier(String name, String type) {
        Context context = AlContext.appContext();
        if (context == null || name == null) return 0;
        // getIdentifier also yields 0 for an unknown name; the lookup is always in the app's own
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    /**
     * A style is named as written in the values ("a.b.C"); its field name ("a_b_C") is tried when
     * the written name is not found.
     */
    public static int style(String name) {
        int id = identifier(name, "style");
        // e.g. "thee.Theme.Dialog.Base" is tried as written, then as "thee_Theme_Dialog_Base"; a
        // null name returns 0 without the second try.
        return id != 0 || name == null ? id : identifier(name.replace('.', '_'), "style");
    }

    public static String getString(int res) {
        // Unlike the lookups, this does not check for a missing context.
        return resource().getString(res);
    }

    public static String getString(int res, Object... args) {
        return resource().getString(res, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int res) {
        return resource().getColor(res);
    }

    public static int getDimen(int res) {
        return resource().getDimensionPixelSize(res);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int res) {
        return resource().getDrawable(res);
    }

    public static int dip2px(float dp) {
        // Rounds to the nearest pixel: at density 2.0, 1.3 dp gives 2.6 + 0.5 = 3.1, truncated to
        // 3.
        return (int) (dp * resource().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(int dp) {
        return dip2px((float) dp);
    }

    public static int getRealWidth(Activity activity) {
        return realSize(activity).x;
    }

    public static int getRealHeight(Activity activity) {
        return realSize(activity).y;
    }

    @SuppressWarnings("deprecation")
    private static Point realSize(Activity activity) {
        Point size = new Point();
        // getRealSize reports the full display size, without subtracting system decorations.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }
}
