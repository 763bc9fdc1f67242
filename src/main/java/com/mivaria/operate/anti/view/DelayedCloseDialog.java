package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * Anti-addiction dialog that closes 800 ms after a dismiss request, so that what was clicked stays
 * readable for a moment.
 */
public abstract class DelayedCloseDialog extends ActionDialog {
    public static final long CLOSE_DELAY = 800L;

    public DelayedCloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }

    @Override
    public void dismiss() {
        // Every dismiss, button ones included, runs CLOSE_DELAY ms later on the main thread. A
        // Throwable from the late super.dismiss() is swallowed, for example when the activity has
        // finished meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                super.dismiss();
            } catch (Throwable ignored) {
            }
        }, CLOSE_DELAY);
    }
}
