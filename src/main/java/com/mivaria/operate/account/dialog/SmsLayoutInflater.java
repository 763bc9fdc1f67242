/*
 * Wires up the SMS login page of a LoginDialog. It fills labels and hints from an SMSLoginEntity,
 * routes the send-code button to the dialog, and keeps each clear button's visibility in step with
 * focus and text. Every method looks up its own views by resource name, so the methods can run in
 * any order, but all of them need the dialog's layout already in place. Both the focus listeners
 * and the text watchers set clear-button visibility, so whichever event fires last decides it.
 */
package com.mivaria.operate.account.dialog;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;

/**
 * 负责短信登录模块相关的UI初始化和事件绑定工作
 */
class SmsLayoutInflater {

    /**
     * Presence of a prefix drives three views together. With a non-empty prefix, the icon and the
     * prefix label show and the phone field gets 70dp of left padding to sit after them. With an
     * empty prefix both views hide and the padding drops to 12dp. The right padding stays 35dp
     * either way.
     */
    public static void bindSmsViews(LoginDialog dialog, SMSLoginEntity sms) {
        TextView description = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_description"));
        TextView phoneIc = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_phone_ic"));
        TextView phoneNotice = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_phone_location"));
        TextView codeButton = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
        EditText phoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText codeEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        description.setText(sms.getNotice());
        phoneIc.setVisibility(TextUtils.isEmpty(sms.getPhonePrefix()) ? View.GONE : View.VISIBLE);
        phoneNotice.setVisibility(TextUtils.isEmpty(sms.getPhonePrefix()) ? View.GONE : View.VISIBLE);
        phoneNotice.setText(sms.getPhonePrefix());
        codeButton.setText(sms.getSendText());
        phoneEdt.setPadding(Res.dip2px(TextUtils.isEmpty(sms.getPhonePrefix()) ? 12 : 70), 0, Res.dip2px(35), 0);
        phoneEdt.setHint(sms.getPhoneNotice());
        codeEdt.setHint(sms.getCodeNotice());
        // Tapping the send-code button passes the phone field and the button itself to
        // LoginDialog.onLoginClick instead of handling the request here.
        codeButton.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                dialog.onLoginClick(phoneEdt, codeButton);
            }
        });
    }

    public static void bindFocusListeners(LoginDialog dialog) {
        EditText smsPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText smsCodeEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        TextView phoneClean = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear"));
        TextView codeClean = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear_code"));
        //手机号输入框获取焦点事件
        smsPhoneEdt.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(smsPhoneEdt.getText())) {
                phoneClean.setVisibility(View.VISIBLE);
            } else {
                phoneClean.setVisibility(View.GONE);
            }
        });
        //验证码输入框获取焦点事件
        smsCodeEdt.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(smsCodeEdt.getText())) {
                codeClean.setVisibility(View.VISIBLE);
            } else {
                codeClean.setVisibility(View.GONE);
            }
        });
    }

    public static void bindClearListeners(LoginDialog dialog) {
        TextView phoneClean = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear"));
        TextView codeClean = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear_code"));
        EditText phoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText codeEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        //手机号清除
        phoneClean.setOnClickListener(v -> phoneEdt.setText(""));
        //验证码清除
        codeClean.setOnClickListener(v -> codeEdt.setText(""));
    }

    /**
     * Unlike the focus rule, these watchers show a clear button for any non-empty text, whether or
     * not the field has focus. Only the phone field reports to the caller. After every change,
     * including one made by the clear button or by setText elsewhere, the listener receives an OK
     * result carrying the current Editable.
     */
    public static void bindTextWatchers(LoginDialog dialog, AlListener<Editable> listener) {
        EditText phoneEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText codeEdit = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        TextView phoneClean = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear"));
        TextView codeClean = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear_code"));
        phoneEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                phoneClean.setVisibility(TextUtils.isEmpty(editable) ? View.GONE : View.VISIBLE);
                listener.onFinished(new AlResult<>(AlResult.OK, editable));
            }
        });
        codeEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                codeClean.setVisibility(TextUtils.isEmpty(editable) ? View.GONE : View.VISIBLE);
            }
        });
    }
}
