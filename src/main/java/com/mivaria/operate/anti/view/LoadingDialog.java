package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

/**
 * Waiting popup of a heartbeat answer: shows itself, and after the answer's seconds (at least one)
 * tells the listener, which opens the next popup.
 */
public class LoadingDialog extends ProgressDialog {
    public final LoadingEntity entity;
    public final AlListener listener;

    public LoadingDialog(Activity activity, LoadingEntity entity, AlListener<?> listener) {
        super(activity, Res.string("thee_ope_loading"));
        this.entity = entity;
        this.listener = listener;
        // Back cannot cancel it, so only the timed finish() moves the flow on.
        setCancelable(false);
        show();
        // The wait is at least one second: 0 or a negative value waits 1000 ms, and 3 waits 3000
        // ms.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, Math.max(1, entity.getSeconds()) * 1000L);
    }

    public final void finish() {
        // If the dialog was dismissed before the time ran out, the listener is never told.
        // finish() does not dismiss the dialog itself.
        if (isShowing()) {
            listener.onFinished(AlResult.OK);
        }
    }
}
