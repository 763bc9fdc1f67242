/*
 * Runs the first step of a password reset. The user enters a phone number, requests an SMS code
 * with a "send"/"resetPwd" request, and submits it with a "verify"/"resetPwd" request. A
 * successful verify opens ResetPasswordDialog with the phone and the returned token, then closes
 * this dialog, while the back icon and the back key reopen loginDialog instead. countingDown is
 * shared between beginCountdown and the phone text watcher, so typing does not re-enable the send
 * button while a countdown runs. initViews must run first, because dismiss and the other methods
 * read phoneInput, which initViews assigns.
 */
package com.mivaria.operate.account.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;

import org.json.JSONObject;

/**
 * 忘记密码页面
 */
class ForgetPasswordDialog extends BaseLoginDialog {

    /**
     * Only getPhonePre is read, to decide whether the phone prefix icon and location views are
     * shown.
     */
    public final PSWLoginEntity entity;
    public final String          phone;

    /**
     * Dialog that back navigation returns to; it is also passed on to ResetPasswordDialog.
     */
    public final LoginDialog loginDialog;
    /**
     * Assigned in initViews; every method that reads the phone, and dismiss, needs it to be set.
     */
    public EditText         phoneInput;
    /**
     * Set to true on each countdown tick before the last and back to false on the last; while
     * true, phone edits do not call updateSendButton.
     */
    public boolean          countingDown;

    /**
     * The owner activity of loginDialog is used both to build this dialog and as its owner, which
     * focusAndShowKeyboard and the help link rely on.
     */
    public ForgetPasswordDialog(LoginDialog loginDialog, PSWLoginEntity entity, String phone) {
        super(loginDialog.getOwnerActivity(), new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_dialog_reset_password"))
                .width(Res.dimen("thee_dialog_width_medium")));

        setOwnerActivity(loginDialog.getOwnerActivity());
        this.loginDialog     = loginDialog;
        this.entity   = entity;
        this.phone    = phone;
    }


    @Override
    public void initViews() {
        phoneInput = findViewById(Res.id("thee_ope_account_et_phone"));
        final EditText codeInput = findViewById(Res.id("thee_ope_account_et_verify_code"));

        // A valid prefilled phone fills the field and moves focus to the code input; otherwise
        // focus goes to the phone field.
        if (LoginPresenter.getInstance().isValidPhone(phone)) {
            phoneInput.setText(phone);
            // The text watcher is only added later in bindListeners, so this setText does not
            // refresh the send button; this call does.
            updateSendButton();
            focusAndShowKeyboard(codeInput);
        } else {
            focusAndShowKeyboard(phoneInput);
        }

        bindListeners();

        final boolean showPhoneIcon = !TextUtils.isEmpty(entity.getPhonePre());
        setViewVisible(Res.id("thee_ope_account_reset_id_tv_phone_ic"),showPhoneIcon);
        setViewVisible(Res.id("thee_ope_account_reset_id_tv_phone_location"),showPhoneIcon);

    }

    /**
     * Restores the send button's label and recomputes its enabled state from the phone field
     * before closing.
     */
    @Override
    public void dismiss() {
        setViewText(Res.id("thee_ope_account_btn_send_code"),Res.string("thee_ope_account_reset_pwd_send_code"));
        updateSendButton();
        super.dismiss();
    }

    /**
     * Requests focus 300 ms later through the input's message queue. The soft keyboard is shown
     * only in portrait; in landscape the field just gets focus.
     */
    private void focusAndShowKeyboard(final EditText input) {
        input.postDelayed(() -> {
            input.requestFocus();

            if (!TheeOperate.getOptions().isPortrait()) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getOwnerActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 300);
    }

    /**
     * Reads the phone from the field rather than from the constructor value, so an edited number
     * is the one that is verified.
     */
    public final void submitVerifyCode() {
        final String phone = phoneInput.getText().toString().trim();
        final String code = ((EditText) findViewById(Res.id("thee_ope_account_et_verify_code"))).getText()
                .toString().trim();


        // An empty trimmed code stops here with a toast. The phone is not checked before the
        // request.
        if (TextUtils.isEmpty(code)) {
            ActivityExt.toast(Res.string("thee_ope_account_reset_pwd_input_verify_code_error"));
            return;
        }

        // submit verify code
        LoginPresenter.getInstance().requestAccountBind(phone,"verify","resetPwd", code, result -> {
            if (result.success()) {
                final JSONObject json = result.data().json();
                final int code1 = json.optInt("code");
                // With code 0 but no result object, nothing happens and the dialog stays open; a
                // non-zero code shows the server message.
                if (code1 == 0) {

                    final JSONObject data = json.optJSONObject("result");
                    if (data == null) {
                        return;
                    }
                    final String token = data.optString("token");

                    // The reset dialog is shown before this one dismisses, and that dismiss also
                    // resets the send button.
                    new ResetPasswordDialog(loginDialog, phone, token).show();
                    dismiss();

                } else {
                    final String message = json.optString("message");
                    ActivityExt.toast(message);
                }
            } else {
                final String message = result.message();
                // A no-connection message is replaced with the general network error text.
                if (message.equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                    ActivityExt.toast(Res.string("thee_network_error_normal"));
                } else {
                    ActivityExt.toast(message);
                }
            }
        });
    }

    public final void bindListeners() {
        // Reopens the login dialog before closing this one, matching the back key behavior in
        // onKeyDown.
        setViewClickListener(Res.id("thee_ope_account_iv_back"), (v) -> {
            loginDialog.show();
            dismiss();
        });

        setViewClickListener(Res.id("thee_ope_account_btn_send_code"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The number in the field at the moment of the tap is the one the code is sent to.
                final String phone = phoneInput.getText().toString().trim();

                // send verify code
                LoginPresenter.getInstance().requestAccountBind(phone,"send","resetPwd","", result -> {
                    if (result.success()) {
                        final JSONObject json = result.data().json();
                        final int code = json.optInt("code");
                        if (code == 0) {
                            // Only a code-0 reply starts a countdown of 60; failures leave the
                            // button as it was, so the user can try again.
                            beginCountdown(60);
                            ActivityExt.toast(Res.string("thee_ope_account_send_sms_success"));
                        } else {
                            final String message = json.optString("message");
                            ActivityExt.toast(message);
                        }
                    } else {
                        final String message = result.message();
                        if (message.equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                            ActivityExt.toast(Res.string("thee_network_error_normal"));
                        } else {
                            ActivityExt.toast(message);
                        }
                    }
                });
            }
        });

        setViewClickListener(Res.id("thee_ope_account_btn_next"), (v) -> submitVerifyCode());
        // Opens customer service in the owner activity.
        setViewClickListener(Res.id("thee_ope_account_tv_help_feedback"), (v) ->
                CustomerProvider.getInstance().openCustomerService(getOwnerActivity(), true));


        // add text listener
        final Button                nextButton     = findViewById(Res.id("thee_ope_account_btn_next"));
        final EditText              verifyCodeText = findViewById(Res.id("thee_ope_account_et_verify_code"));
        final TextView phoneDelete    = findViewById(Res.id("thee_ope_account_reset_tv_phone_clear"));
        final TextView verifyCodeDelete    = findViewById(Res.id("thee_ope_account_reset_tv_code_clear"));

        setViewClickListener(Res.id("thee_ope_account_reset_tv_phone_clear"), (v) -> phoneInput.setText(""));
        setViewClickListener(Res.id("thee_ope_account_reset_tv_code_clear"), (v) -> verifyCodeText.setText(""));

        // On a focus change, the clear icons show only if their field is focused and not empty.
        // The text watchers below update them on each edit regardless of focus.
        phoneInput.setOnFocusChangeListener((view,focus)->{
            if(focus&&!TextUtils.isEmpty(phoneInput.getText())){
                phoneDelete.setVisibility(View.VISIBLE);
            }else {
                phoneDelete.setVisibility(View.GONE);
            }
        });

        verifyCodeText.setOnFocusChangeListener((view,focus)->{
            if(focus&&!TextUtils.isEmpty(verifyCodeText.getText())){
                verifyCodeDelete.setVisibility(View.VISIBLE);
            }else {
                verifyCodeDelete.setVisibility(View.GONE);
            }
        });
        // Each phone edit updates the next button and the clear icon. It updates the send button
        // only when no countdown is running, so its disabled state and seconds label are kept.
        phoneInput.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if (!countingDown) {
                    updateSendButton();
                }
                updateButtonState(verifyCodeText, nextButton);
                phoneDelete.setVisibility(TextUtils.isEmpty(cs)?View.GONE:View.VISIBLE);
            }
        });
        verifyCodeText.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                updateButtonState(verifyCodeText, nextButton);
                verifyCodeDelete.setVisibility(TextUtils.isEmpty(cs)?View.GONE:View.VISIBLE);
            }
        });


    }

    /**
     * Next is enabled only when both trimmed fields are non-empty. For example, phone "138" with
     * code " " leaves it disabled, because the code trims to empty.
     */
    public final void updateButtonState(EditText verifyCodeText, Button nextButton) {
        final String phone      = phoneInput.getText().toString().trim();
        final String verifyCode = verifyCodeText.getText().toString().trim();
        boolean nextForward =!TextUtils.isEmpty(phone)&&!TextUtils.isEmpty(verifyCode);
        nextButton.setTextColor(Color.parseColor(nextForward?"#FFFFFF":"#FF959D"));
        nextButton.setEnabled(nextForward);
    }

    /**
     * Enables sending whenever the trimmed phone is non-empty, whether or not it is valid, and
     * colors the label to match the enabled state.
     */
    public final void updateSendButton() {
        final String phone  = phoneInput.getText().toString().trim();
        final Button sendButton = findViewById(Res.id("thee_ope_account_btn_send_code"));
        sendButton.setEnabled(!TextUtils.isEmpty(phone));
        if(sendButton.isEnabled()){
            sendButton.setTextColor(Res.getColor(Res.color("thee_color_primary")));
        }else{
            sendButton.setTextColor(Res.getColor(Res.color("thee_ope_color_bind_skip")));
        }
    }

    /**
     * Back returns to loginDialog and consumes the event; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        loginDialog.show();
        dismiss();
        return true;
    }

    /**
     * Disables the send button and shows the remaining count on it each tick. On the last tick it
     * restores the label and recomputes the enabled state from the phone field.
     */
    public final void beginCountdown(int seconds) {
        final Button sendButton = findViewById(Res.id("thee_ope_account_btn_send_code"));
        sendButton.setEnabled(false);

        final TimeMachine machine = new TimeMachine(1);
        machine.addTimeObserver(new TimeMachine.PeriodTask(seconds) {
            @Override
            public void onTick(boolean flag, long time, long count, long value) {
                // With seconds 60, count 0 shows 59 (60 - 0 - 1). When count reaches 59, count + 1
                // equals period, so the countdown ends, countingDown is cleared and the timer
                // stops.
                if (count + 1 >= period) {
                    countingDown = false;
                    sendButton.setText(Res.string("thee_ope_account_reset_pwd_send_code"));
                    updateSendButton();
                    machine.stop();
                    machine.removeTimeObserver(this);
                } else {
                    countingDown = true;
                    sendButton.setTextColor(Res.getColor(Res.color("thee_ope_color_bind_skip")));
                    String codeInterval = Res.getString(Res.string("thee_ope_account_code_interval"),
                            (period - count - 1));
                    sendButton.setText(codeInterval);
                }
            }
        });
        machine.start();
    }
}
