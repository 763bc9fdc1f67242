/*
 * Shows a modal loading dialog. Construction blocks cancelling and outside touches, and onCreate
 * inflates umcsdk_loading_alert. Whenever the window gains or loses focus, the loading image gets
 * the given icon and starts a rotation animation.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mivaria.operate.support.Res;

public class CmProgressDialog extends AlertDialog {
    public final int iconRes;

    public CmProgressDialog(Context context, int res) {
        super(context);
        iconRes = res;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        // Any key release dismisses the dialog. Returning true only for the back key consumes it,
        // so other keys still reach the default handling.
        this.setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(Res.layout("umcsdk_loading_alert"));
    }

    /**
     * Runs on every focus change and restarts the animation. The view lookup works here because
     * the content view was set in onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final ImageView imageView = (ImageView) this.findViewById(Res.id("ct_account_login_loading"));
        imageView.setImageResource(iconRes);
        final Animation rotateAnimation = AnimationUtils.loadAnimation(this.getContext(), Res.anim("ct_account_rotate_anim_iv"));
        imageView.startAnimation(rotateAnimation);
    }
}
