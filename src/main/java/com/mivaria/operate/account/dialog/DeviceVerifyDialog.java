/*
 * Shows a dialog that asks the user to confirm a login by entering a code sent to the account's
 * phone, with the masked number highlighted in the prompt. initViews fills the texts from
 * checkEntity and wires up the code field and the clear, resend and commit buttons. Commit sends a
 * "verify"/"login" request and passes the returned token to listener. Resend sends a
 * "send"/"login" request and, on success, starts a countdown on the send button. The countdown's
 * text color also serves as the flag that resendCode checks to ignore taps while the countdown
 * runs.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.DefaultTextWatcher;

import org.json.JSONObject;

class DeviceVerifyDialog extends BaseLoginDialog {

    /**
     * Supplies the title, the tips template, both button labels and the code hint that initViews
     * puts on screen.
     */
    public final CheckEntity     checkEntity;
    /**
     * Account sent in both the send and verify requests, and shown masked in the prompt.
     */
    public final String          account;
    /**
     * Receives AlResult.OK with the token after a successful verify; it is not called on failure
     * or when the dialog is closed.
     */
    public final AlListener<String> listener;

    public DeviceVerifyDialog(Activity activity, CheckEntity checkEntity,
                       String account, AlListener<String> listener) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_device_verify_dialog"))
                .cancelable(true).width(Res.dimen("thee_dialog_width_304")));
        setOwnerActivity(activity);
        // Only the close icon, a successful commit or the back key close the dialog; touches
        // outside it do not.
        setCanceledOnTouchOutside(false);
        this.checkEntity = checkEntity;
        this.account     = account;
        this.listener    = listener;
    }

    @Override
    public void initViews() {
        final View closeView = this.findViewById(Res.id("thee_ope_account_device_verify_id_iv_close"));
        final TextView titleView = this.findViewById(Res.id("thee_ope_account_device_verify_id_tv_title"));
        final TextView descView = this.findViewById(Res.id("thee_ope_account_device_verify_id_tv_des"));
        final TextView commitButton = this.findViewById(Res.id("thee_ope_account_device_verify_id_tv_commit"));
        final TextView sendButton = this.findViewById(Res.id("thee_ope_account_device_verify_id_tv_send"));

        closeView.setOnClickListener((v) -> dismiss());
        titleView.setText(checkEntity.getTitle());

        String showPhone = maskPhone(account);

        // The tips template must contain a format specifier for the masked number, because the
        // spans below find that number with indexOf and need it to appear in the formatted text.
        final String sendTips = String.format(checkEntity.getTips(),showPhone);
        SpannableString span = new SpannableString(sendTips);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF4F5B"));
        // Both spans cover the same range. For example, the template "Code sent to %s" with
        // "138****5678" gives start 13 and end 24 (13 plus 11), so only the number is colored and
        // bolded.
        span.setSpan(colorSpan,sendTips.indexOf(showPhone),
                sendTips.indexOf(showPhone)+showPhone.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        span.setSpan(styleSpan, sendTips.indexOf(showPhone),
                sendTips.indexOf(showPhone)+showPhone.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        descView.setText(span);
        commitButton.setText(checkEntity.getButtonName());
        sendButton.setText(checkEntity.getSendText());

        final EditText codeEdit = this.findViewById(Res.id("thee_ope_account_device_verify_id_edt_code"));
        codeEdit.setHint(checkEntity.getCodeNotice());
        final TextView clearButton = this.findViewById(Res.id("thee_ope_account_device_verify_id_tv_clear"));

        // Commit stays disabled, with dimmed text, until the field holds at least one character.
        // Whitespace counts here, although the code is trimmed when it is submitted.
        codeEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                clearButton.setVisibility(TextUtils.isEmpty(s)?View.GONE:View.VISIBLE);
                commitButton.setTextColor(Color.parseColor(TextUtils.isEmpty(s)?"#FF959D":"#FFFFFF"));
                commitButton.setEnabled(!TextUtils.isEmpty(s));
            }
        });
        // Resend goes through resendCode, which ignores the tap while a countdown is running.
        sendButton.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                resendCode( sendButton, account);
            }
        });
        clearButton.setOnClickListener((v)->{
            codeEdit.setText("");
        });
        commitButton.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The progress dialog is dismissed on every path: directly when the response has
                // no result object, and otherwise at the end of the callback.
                final ProgressDialog progress = ProgressDialog.show(getOwnerActivity(),Res.string("thee_ope_loading"));
                LoginPresenter.getInstance().requestAccountBind(account,
                        "verify","login",codeEdit.getText().toString().trim(), result -> {
                            if (result.success()) {
                                final JSONObject json = result.data().json();
                                // Both transport success and a body code of 0 are needed. Any
                                // other code shows the server message as a toast and leaves the
                                // dialog open for another try.
                                final int code = json.optInt("code");
                                final String message = json.optString("message");
                                if (code == 0) {
                                    final JSONObject data = json.optJSONObject("result");
                                    // With code 0 but no result object, the dialog stays open and
                                    // no message is shown.
                                    if (data == null) {
                                        progress.dismiss();
                                        return;
                                    }
                                    final String token = data.optString("token");
                                    // The listener gets the token before this dialog dismisses
                                    // itself.
                                    listener.onFinished(new AlResult<>(AlResult.OK,token));
                                    dismiss();
                                } else {
                                    ActivityExt.toast(message);
                                }
                            } else {
                                final String message = result.message();
                                ActivityExt.toast(message);
                            }
                            progress.dismiss();
                        });
            }
        });

    }

    /**
     * Returns null, empty strings and strings under 7 characters unchanged. Otherwise each run of
     * 11 digits has its middle four replaced, so 13812345678 becomes 138****5678. A number of 7 to
     * 10 digits has no such run and is also returned unchanged.
     */
    public final String maskPhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 7) {
            return phoneNumber;
        }
        return phoneNumber.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * Requests a new code for account and, when the body code is 0, starts the countdown on
     * sendButton. Failures only show a toast, so the button stays usable.
     */
    public final void resendCode(final TextView sendButton, String account) {

        //disable click
        if (sendButton.getCurrentTextColor() == Color.parseColor("#959595")) {
            return;
        }
        LoginPresenter.getInstance().requestAccountBind(account, "send",
                "login", "", result -> {

                    if (result.success()) {
                        final JSONObject json = result.data().json();
                        final int code = json.optInt("code");
                        final String message = json.optString("message");
                        if (code == 0) {
                            //重发验证码监听
                            String messageTip = Res.getString(Res.string("thee_ope_account_send_sms_success"));
                            startCountdown(sendButton,messageTip);
                        } else {
                            // A no-connection message is swapped for the general network error
                            // text, in both the non-zero code branch and the transport failure
                            // branch.
                            if (message.equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                                ActivityExt.toast(Res.string("thee_network_error_normal"));
                            } else {
                                ActivityExt.toast(message);
                            }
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
    /**
     * Shows toastMsg, then counts down on TvText, restoring the send label and stopping the timer
     * at the end.
     */
    public final void startCountdown(final TextView TvText, String toastMsg) {
        ActivityExt.toast(toastMsg);
        final TimeMachine machine = new TimeMachine(1);
        machine.addTimeObserver(new TimeMachine.PeriodTask(60) {
            @Override
            public void onTick(boolean flag, long time, long count, long value) {
                // With period set by PeriodTask's argument, count 0 shows 59 (60 - 0 - 1) and dims
                // the label. Count 58 shows 1. At count 59, count + 1 equals period, so the label
                // and color are restored and this observer is removed.
                if (count + 1 >= period) {
                    TvText.setTextColor(Color.parseColor("#FF4F5B"));
                    TvText.setText(Res.string("thee_ope_account_code_send"));
                    machine.stop();
                    machine.removeTimeObserver(this);
                } else {
                    if (count==0){
                        TvText.setTextColor(Color.parseColor("#959595"));
                    }
                    String codeInterval = Res.getString(Res.string("thee_ope_account_code_interval"),
                            (period - count - 1));
                    TvText.setText(codeInterval);
                }
            }
        });
        machine.start();
    }
}
