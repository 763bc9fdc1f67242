/*
 * Shows a message with two choices and reports the user's pick through callback: the positive
 * button gives AlResult.OK and the negative one AlResult.BAD, each after the dialog is dismissed.
 * The close icon dismisses without calling back.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

class ErrorTipsDialog extends BaseLoginDialog {

    public final String message;
    /**
     * Picks the positive button label: the register text when true, the SMS text when false.
     */
    public final boolean registerMode;
    public final AlListener<Void> callback;

    public ErrorTipsDialog(Activity activity, String message,
                    boolean registerMode, AlListener<Void> callback) {
        super(activity, new AbsDialog.Builder().cancelable(true)
                .layout(Res.layout("thee_ope_account_tips_dialog")).width(Res.dimen("thee_dialog_width_304")));
        // Outside touches do not close the dialog, so the user has to choose a button, use the
        // close icon or press back.
        setCanceledOnTouchOutside(false);
        this.message  = message;
        this.registerMode = registerMode;
        this.callback = callback;
    }

    @Override
    public void initViews() {
        // This path does not call callback, so the caller gets neither OK nor BAD.
        findViewById(Res.id("thee_ope_account_error_tips_iv_close")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                dismiss();
            }
        });

        TextView tvMessage = findViewById(Res.id("thee_ope_account_error_tips_tv_tips"));
        tvMessage.setText(message);

        TextView tvNegative = findViewById(Res.id("thee_ope_account_error_tips_tv_negative"));
        TextView tvPositive = findViewById(Res.id("thee_ope_account_error_tips_tv_positive"));
        tvPositive.setText(Res.getString(registerMode ?
                Res.string("thee_ope_account_error_tips_dialog_positive_register") :
                Res.string("thee_ope_account_error_tips_dialog_positive_sms")));

        // Dismissal comes first, so the dialog is already closing when callback runs.
        tvNegative.setOnClickListener((v) -> {
            dismiss();
            callback.onFinished(AlResult.BAD);
        });
        tvPositive.setOnClickListener((v) -> {
            dismiss();
            callback.onFinished(AlResult.OK);
        });
    }
}
