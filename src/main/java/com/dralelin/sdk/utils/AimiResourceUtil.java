package com.dralelin.sdk.utils;

import android.content.Context;

/**
 * Resource ids by name in the app package (0 when there is none).
 */
public class AimiResourceUtil {
    public static int getId(Context context, String name) {
        // The lookup is by name at run time, so a renamed or removed resource gives 0 instead of a
        // build error.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
