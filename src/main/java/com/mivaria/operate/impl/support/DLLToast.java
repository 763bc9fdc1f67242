/*
 * Shows a short toast, from a string resource or from given text, by posting it to the main looper
 * so that callers on any thread can use it.
 */
package com.mivaria.operate.impl.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.IDLLProvider;
import com.mivaria.operate.support.AlContext;

/**
 * <p>
 * Toast of the implementation, shown on the UI thread
 */
public class DLLToast {
    public static void show(int id) {
        show(DLLRes.getString(id));
    }

    public static void show(final String text) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        IDLLProvider provider = DLLImplApk.singleton().getProvider();
        // The provider's game activity is preferred. Without a provider or an activity the
        // application context is used, and with neither the toast is dropped.
        final Context context = provider != null && provider.gameActivity() != null
                ? provider.gameActivity() : AlContext.appContext();
        if (context == null) {
            return;
        }
        // Posting to the main looper keeps Toast creation on the UI thread even when show is
        // called from a background thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
