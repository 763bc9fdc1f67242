/*
 * Wires the password-login part of a LoginDialog. bindPasswordLayout fills hints and labels from a
 * PSWLoginEntity and attaches the clear, show/hide and forgot-password handlers. bindClearButtons
 * shows each clear icon only while its field is focused and not empty. applyCharFilter limits the
 * password field's characters and length. Each method looks up its views by resource name, so the
 * dialog's layout must be in place before any of them is called.
 */
package com.mivaria.operate.account.dialog;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;

class PasswordLayoutInflater {
    /**
     * Digits, ASCII letters and a set of ASCII punctuation. Unlike
     * ResetPasswordDialog.ALLOWED_CHARS_WITH_SPACE, a space is not included, so typed spaces are
     * dropped here.
     */
    public static final String ALLOWED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()_+-=[]{}|;':\",./<>?";

    public PasswordLayoutInflater() {}

    public static void bindPasswordLayout(LoginDialog dialog, PSWLoginEntity loginEntity) {
        TextView tvRetrieve = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_psw_retrieve"));//				找回密码
        TextView tvPhoneIc = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_phone_ic")); // 手机前置 icon
        TextView tvPhoneLocation = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_phone_location"));// 手机前置 文字
        TextView tvPhoneClear = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_phone_clear"));// 清除手机号输入内容
        TextView tvCodeClear = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_code_clear"));// 清除密码输入框内容
        EditText etPhone = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText etCode = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        TextView tvPlaintext = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_plaintext"));// 密码明文
        TextView tvCiphertext = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_ciphertext"));// 密码密文

        tvRetrieve.setText(loginEntity.getForgetText());

        // An empty phone prefix hides both the prefix icon and the prefix label. The field's left
        // padding then shrinks from 70dp to 12dp, so the text starts where the prefix would have
        // been.
        tvPhoneIc.setVisibility(TextUtils.isEmpty(loginEntity.getPhonePre()) ? View.GONE : View.VISIBLE);
        tvPhoneLocation.setVisibility(TextUtils.isEmpty(loginEntity.getPhonePre()) ? View.GONE : View.VISIBLE);
        tvPhoneLocation.setText(loginEntity.getPhonePre());
        etPhone.setPadding(Res.dip2px(TextUtils.isEmpty(loginEntity.getPhonePre()) ? 12 : 70), 0, Res.dip2px(35), 0);

        etPhone.setHint(loginEntity.getPhoneNotice());
        etCode.setHint(loginEntity.getPasswordNotice());

        // 密码字段添加输入过滤器
        applyCharFilter(etCode);

        // 清除手机号输入内容
        tvPhoneClear.setOnClickListener(v -> etPhone.setText(""));

        // 清除密码输入框内容
        tvCodeClear.setOnClickListener(v -> etCode.setText(""));

        // 明文
        tvPlaintext.setOnClickListener(v -> {
                    // Despite its name, selectionEnd holds the selection start. It is saved before
                    // setInputType and restored after it, so the cursor stays where it was when
                    // the field switches back to masked input.
                    int selectionEnd = etCode.getSelectionStart();
                    tvPlaintext.setVisibility(View.GONE);
                    tvCiphertext.setVisibility(View.VISIBLE);
                    etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etCode.setSelection(selectionEnd);
                }
        );

        // 密文
        tvCiphertext.setOnClickListener(v -> showPassword(dialog));

        // 找回密码
        tvRetrieve.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // 忘记密码弹窗
                new ForgetPasswordDialog(dialog, loginEntity, etPhone.getText().toString().trim()).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Makes the password readable with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and swaps which toggle
     * view is visible. It keeps the cursor position the same way the masking handler does.
     */
    public static void showPassword(LoginDialog dialog) {
        EditText etCode = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        TextView tvPlaintext = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_plaintext"));
        TextView tvCiphertext = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_ciphertext"));

        int selectionEnd = etCode.getSelectionStart();
        tvPlaintext.setVisibility(View.VISIBLE);
        tvCiphertext.setVisibility(View.GONE);
        etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        etCode.setSelection(selectionEnd);

    }

    /**
     * Binds separately from bindPasswordLayout and adds listeners each time it runs. The text
     * watchers only act while the field has focus, so text set on an unfocused field does not show
     * its clear icon. The focus listeners hide the icon whenever focus leaves.
     */
    public static void bindClearButtons(LoginDialog dialog) {
        TextView tvPhoneClear = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_phone_clear"));
        TextView tvCodeClear = dialog.findViewById(Res.id("thee_ope_account_psw_id_tv_code_clear"));
        EditText etPhone = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText etCode = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));


        // 输入框监听事件
        etPhone.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (etPhone.hasFocus()) {
                    tvPhoneClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }

            }
        });
        etPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(etPhone.getText())) {
                tvPhoneClear.setVisibility(View.VISIBLE);
            } else {
                tvPhoneClear.setVisibility(View.GONE);
            }
        });

        etCode.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (etCode.hasFocus()) {
                    tvCodeClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }

            }
        });

        etCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(etCode.getText())) {
                tvCodeClear.setVisibility(View.VISIBLE);
            } else {
                tvCodeClear.setVisibility(View.GONE);
            }
        });
    }

    /**
     * setFilters replaces any filters already on the field. The character filter runs first and
     * then the 20-character LengthFilter applies.
     */
    public static void applyCharFilter(EditText editText) {
        // The filter returns only the allowed characters from the inserted range, so they replace
        // the inserted text. For example, pasting "ab c" leaves "abc", and a range with no allowed
        // characters inserts nothing.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (ALLOWED_CHARS.contains(String.valueOf(c))) {
                    builder.append(c);
                }
            }
            return builder;
        };
        editText.setFilters(new InputFilter[]{
                filter,
                new InputFilter.LengthFilter(20)
        });
    }
}
