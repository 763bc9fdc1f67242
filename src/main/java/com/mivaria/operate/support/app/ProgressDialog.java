/*
 * Shows a dialog with a spinning circle and an optional message that the user cannot cancel.
 * initViews sets the text and starts the rotation through CircleProgressController. dismiss stops
 * the rotation before the dialog closes.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.progress.CircleProgressController;

/**
 * A spinning circle with a message (layout thee_ope_support_dialog_progress_layout), not cancelable.
 */
public class ProgressDialog extends AbsDialog {
    public final int messageRes;

    public ProgressDialog(Activity activity, int messageRes) {
        // cancelable(false) here and setCanceledOnTouchOutside(false) below mean neither back nor
        // an outside touch closes it, so it stays until code dismisses it.
        super(activity, new Builder().layout(Res.layout("thee_ope_support_dialog_progress_layout")).cancelable(false));
        this.messageRes = messageRes;
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(false);
    }

    /** Makes and shows a progress dialog, on a valid activity. */
    public static ProgressDialog show(Activity activity, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(activity, messageRes);
        // The dialog is returned even when the activity is invalid and it was never shown, so
        // callers always get an object to dismiss.
        if (AlChecker.isActivityValid(activity)) {
            dialog.show();
        }
        return dialog;
    }

    @Override
    public void initViews() {
        TextView message = findViewById(Res.id("thee_id_tv_progress_message"));
        // A messageRes of 0 keeps whatever text the layout has.
        if (message != null && messageRes != 0) {
            message.setText(messageRes);
        }
        ImageView circle = findViewById(Res.id("thee_id_iv_cpb"));
        if (circle != null) {
            CircleProgressController.apply(circle);
        }
    }

    @Override
    public void dismiss() {
        // Clears the endless rotation started in initViews before the window goes away.
        ImageView circle = findViewById(Res.id("thee_id_iv_cpb"));
        if (circle != null) {
            CircleProgressController.stop(circle);
        }
        super.dismiss();
    }
}
