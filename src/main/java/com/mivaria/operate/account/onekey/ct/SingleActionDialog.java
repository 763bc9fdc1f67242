/*
 * Builds the one-button prompt shown on the telecom authorization page. Builder collects the flag,
 * the button text and the listener, and build inflates the privacy dialog layout and wires up the
 * confirm and cancel views.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.main.PrivacyStringBuilder;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.Res;

import android.text.method.LinkMovementMethod;

/**
 * 授权页上的单按钮提示框：未勾选协议时请用户同意后继续
 */
class SingleActionDialog {

    /**
     * Receives the confirm view and the dialog itself, so the listener decides whether to dismiss
     * it.
     */
    public interface OnActionListener {
        void onAction(View view, Dialog dialog);
    }

    public static class Builder {
        public final LoginUiModel model;
        public boolean unCheckAgreement;
        public String actionText;
        public OnActionListener listener;

        public Builder(LoginUiModel model) {
            this.model = model;
        }

        public Builder setUnCheckAgreement() {
            unCheckAgreement = true;
            return this;
        }

        public Builder setDialogActionRes(String actionText) {
            this.actionText = actionText;
            return this;
        }

        public Builder setOnActionListener(OnActionListener listener) {
            this.listener = listener;
            return this;
        }

        public Dialog build(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(model.getPrivacyDialogLayoutId());
            TextView tvPrivacy = (TextView) dialog.findViewById(Res.id("ct_account_dialog_privacy"));
            // The agreement text is replaced only when setUnCheckAgreement was called; otherwise
            // the layout's own text stays.
            if (unCheckAgreement) {
                // Privacy links open the same webview that CtUiAssemble uses for links on the
                // authorization page, started from the activity given to build.
                tvPrivacy.setText(new PrivacyStringBuilder() {
                    @Override
                    public Activity getActivity(View v) {
                        return activity;
                    }

                    @Override
                    public void onPrivacyClick(Activity a, PrivacySpannableHolder.Privacy privacy) {
                        // the same privacy page as the auth page's links
                        new CtUiAssemble(a.getLayoutInflater()).openPrivacyWebview(a, privacy);
                    }
                }.createSpannableText(model));
                // Without LinkMovementMethod the clickable spans in the text would not receive
                // taps.
                tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            }
            TextView tvConfirm = (TextView) dialog.findViewById(Res.id("ct_account_dialog_confirm"));
            tvConfirm.setText(actionText);
            // Without a listener the confirm button only dismisses the dialog; with one, the
            // listener must dismiss it itself.
            tvConfirm.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAction(v, dialog);
                } else {
                    dialog.dismiss();
                }
            });
            // The cancel button always just dismisses the dialog and never reaches the listener.
            dialog.findViewById(Res.id("ct_account_dialog_cancel")).setOnClickListener(v -> dialog.dismiss());
            return dialog;
        }
    }
}
