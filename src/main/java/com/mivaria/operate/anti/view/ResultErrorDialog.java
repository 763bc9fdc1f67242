/*
 * Shows a dialog with a caller-supplied message in its content text view, and postpones the real
 * dismissal by 800 ms.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class ResultErrorDialog extends ActionDialog {

    public final String content;

    public ResultErrorDialog(Activity activity, final AbsDialog.Builder builder, String content) {
        super(activity, builder);
        this.content = content;
    }

    @Override
    public void initViews() {
        TextView tvContent = (TextView) findViewById(Res.id("thee_ope_account_tip_id_tv_content"));
        tvContent.setText(content);
    }

    @Override
    public void dismiss() {
        // new Handler() binds to the calling thread's looper, so dismiss must be called on a
        // looper thread such as the main thread; the superclass dismiss runs 800 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ResultErrorDialog.super.dismiss();
            }
        }, 800);
    }
}
