/*
 * Lets the user set a new password for an account using a token from an earlier step. It returns
 * to the LoginDialog it was opened from. initViews stores view references, focuses the
 * new-password field, installs the character filters and attaches the listeners. The text watchers
 * keep the length and type indicators, the clear icons, the mismatch warning and the submit button
 * in step as the user types. Submitting validates the input and calls
 * LoginPresenter.requestTokenLogin; on success it stores the returned verifyToken and logs in.
 * dismiss and the watchers rely on the view fields set by bindViews.
 */
package com.mivaria.operate.account.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.component.DefaultTextWatcher;
import com.mivaria.operate.support.security.Sign;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class ResetPasswordDialog extends BaseLoginDialog {
    /**
     * Shown again when this dialog is left with the back icon or the back key.
     */
    public final LoginDialog loginDialog;
    public EditText newPasswordEdit;
    public EditText confirmPasswordEdit;
    public ImageView lengthIcon;
    public ImageView typeIcon;
    public TextView lengthTip;
    public TextView typeTip;
    public boolean newPasswordVisible;
    public boolean confirmPasswordVisible;
    /**
     * Sent to requestTokenLogin and loginByPassword. Its MD5 hash also forms the name of the file
     * that stores the verify token.
     */
    public final String account;
    public final String token;

    /**
     * The same set as PasswordLayoutInflater.ALLOWED_CHARS plus a space. The space also counts as
     * a special character in isSpecialChar.
     */
    public static final String ALLOWED_CHARS_WITH_SPACE =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ " +
                    "!@#$%^&*()_+-=[]{}|;':\",./<>?";

    /**
     * The owner activity comes from the login dialog and is also used later to reach the
     * InputMethodManager.
     */
    public ResetPasswordDialog(LoginDialog loginDialog, String account, String token) {
        super(loginDialog.getOwnerActivity(),
                new AbsDialog.Builder()
                        .layout(Res.layout("thee_ope_account_dialog_reset_pwd"))
                        .width(Res.dimen("thee_dialog_width_medium")));

        setOwnerActivity(loginDialog.getOwnerActivity());
        this.account = account;
        this.token = token;
        this.loginDialog = loginDialog;
    }

    /**
     * Clearing both fields fires the text watchers. The explicit resets after that leave both
     * indicator icons and tips in their neutral grey state for the next time the dialog is shown.
     */
    @Override
    public void dismiss() {
        // 消失前恢复输入框和提示的默认状态
        newPasswordEdit.setText("");
        confirmPasswordEdit.setText("");
        lengthIcon.setImageResource(Res.drawable("thee_ope_account_ic_pwd_select_not"));
        typeIcon.setImageResource(Res.drawable("thee_ope_account_ic_pwd_select_not"));
        lengthTip.setTextColor(Res.getColor(Res.color("thee_ope_color_bind_skip")));
        typeTip.setTextColor(Res.getColor(Res.color("thee_ope_color_bind_skip")));
        super.dismiss();
    }

    @Override
    public void initViews() {
        bindViews();
        // Focus is requested after a 300ms delay. The keyboard is only requested in portrait mode.
        showKeyboardDelayed(newPasswordEdit);
        applyCharFilter(newPasswordEdit);
        applyCharFilter(confirmPasswordEdit);
        bindListeners();
    }

    public final void bindListeners() {
        // 返回按钮监听
        bindClick(Res.id("thee_ope_account_iv_back"), v -> {
            loginDialog.show();
            dismiss();
        });

        bindClick(Res.id("thee_ope_account_tv_help_feedback"),
                v -> CustomerProvider.getInstance().openCustomerService(getOwnerActivity(), true));

        bindClick(Res.id("thee_ope_account_iv_pwd_visible"),
                v -> togglePasswordVisible(newPasswordEdit, findViewById(Res.id("thee_ope_account_iv_pwd_visible"))));

        bindClick(Res.id("thee_ope_account_iv_confirm_pwd_visible"),
                v -> togglePasswordVisible(confirmPasswordEdit, findViewById(Res.id("thee_ope_account_iv_confirm_pwd_visible"))));

        bindClick(Res.id("thee_ope_account_btn_submit"), v -> submitNewPassword());

        bindClick(Res.id("thee_ope_account_id_iv_clear"), v -> clearText(newPasswordEdit));
        bindClick(Res.id("thee_ope_account_id_iv_clear_confirm"), v -> clearText(confirmPasswordEdit));

        // Runs on every change to the new password. It refreshes both indicators from this field
        // only. When both fields are non-empty, it shows the warning and disables submit unless
        // the two are equal. When either field is empty, it hides the warning and disables submit.
        // For example, "Abc12345" against "Abc1234" shows the warning and colours the button
        // #FF959D.
        newPasswordEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputStr = s.toString();
                updateLengthTip(inputStr);
                updateTypeTip(inputStr);
                if (getNewPasswordEdit().hasFocus()) {
                    ImageView ivClear = findViewById(Res.id("thee_ope_account_id_iv_clear"));
                    ivClear.setVisibility(TextUtils.isEmpty(inputStr) ? View.GONE : View.VISIBLE);
                }
                boolean isConsistent = getNewPasswordEdit().getText().toString().equals(getConfirmPasswordEdit().getText().toString());
                RelativeLayout rlConfirmPwd = findViewById(Res.id("thee_ope_account_rl_confirm_pwd"));
                Button btnSubmit = findViewById(Res.id("thee_ope_account_btn_submit"));

                if (!TextUtils.isEmpty(inputStr) && !TextUtils.isEmpty(getConfirmPasswordEdit().getText().toString())) {
                    setNewPwdWarning(Res.id("thee_ope_account_tv_warn"), !isConsistent);
                    rlConfirmPwd.setBackgroundResource(isConsistent ? Res.drawable("thee_ope_account_edt_bg") : Res.drawable("thee_ope_account_edt_warn_bg"));
                    btnSubmit.setTextColor(Color.parseColor(isConsistent ? "#FFFFFF" : "#FF959D"));
                    btnSubmit.setEnabled(isConsistent);
                } else {
                    clearNewPwdWarning(Res.id("thee_ope_account_tv_warn"), false);
                    rlConfirmPwd.setBackgroundResource(Res.drawable("thee_ope_account_edt_bg"));
                    btnSubmit.setTextColor(Color.parseColor("#FF959D"));
                    btnSubmit.setEnabled(false);
                }
            }
        });

        // Mirrors the new-password watcher for the confirmation field but leaves the length and
        // type indicators alone. Those track only the new password.
        confirmPasswordEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputStr = s.toString();
                if (getConfirmPasswordEdit().hasFocus()) {
                    ImageView ivClear = findViewById(Res.id("thee_ope_account_id_iv_clear_confirm"));
                    ivClear.setVisibility(TextUtils.isEmpty(inputStr) ? View.GONE : View.VISIBLE);
                }
                boolean isConsistent = getConfirmPasswordEdit().getText().toString().equals(getNewPasswordEdit().getText().toString());
                RelativeLayout rlConfirmPwd = findViewById(Res.id("thee_ope_account_rl_confirm_pwd"));
                Button btnSubmit = findViewById(Res.id("thee_ope_account_btn_submit"));

                if (!TextUtils.isEmpty(inputStr) && !TextUtils.isEmpty(getNewPasswordEdit().getText().toString())) {
                    setConfirmPwdWarning(Res.id("thee_ope_account_tv_warn"), !isConsistent);
                    rlConfirmPwd.setBackgroundResource(isConsistent ? Res.drawable("thee_ope_account_edt_bg") : Res.drawable("thee_ope_account_edt_warn_bg"));
                    btnSubmit.setTextColor(Color.parseColor(isConsistent ? "#FFFFFF" : "#FF959D"));
                    btnSubmit.setEnabled(isConsistent);
                } else {
                    clearConfirmPwdWarning(Res.id("thee_ope_account_tv_warn"), false);
                    rlConfirmPwd.setBackgroundResource(Res.drawable("thee_ope_account_edt_bg"));
                    btnSubmit.setTextColor(Color.parseColor("#FF959D"));
                    btnSubmit.setEnabled(false);
                }
            }
        });

        // The clear icons appear only while their field is focused and holds text. Losing focus
        // always hides them.
        newPasswordEdit.setOnFocusChangeListener((v, hasFocus) -> {
            setViewVisible(Res.id("thee_ope_account_id_iv_clear"), hasFocus && !TextUtils.isEmpty(newPasswordEdit.getText()));
        });

        confirmPasswordEdit.setOnFocusChangeListener((v, hasFocus) -> {
            setViewVisible(Res.id("thee_ope_account_id_iv_clear_confirm"), hasFocus && !TextUtils.isEmpty(confirmPasswordEdit.getText()));
        });
    }

    public final void bindViews() {
        newPasswordEdit = findViewById(Res.id("thee_ope_account_et_new_pwd"));
        confirmPasswordEdit = findViewById(Res.id("thee_ope_account_et_confirm_pwd"));
        lengthIcon = findViewById(Res.id("thee_ope_account_iv_pwd_length_icon"));
        typeIcon = findViewById(Res.id("thee_ope_account_iv_pwd_type_icon"));
        lengthTip = findViewById(Res.id("thee_ope_account_tv_pwd_length_tip"));
        typeTip = findViewById(Res.id("thee_ope_account_tv_pwd_type_tip"));
    }

    /**
     * Checks run in order: a valid character mix and 8 to 20 characters, then a matching
     * confirmation. Each failure shows its own toast. For example, "Abcdefg1" has 8 characters and
     * three character types, so it passes the first check.
     */
    public final void submitNewPassword() {
        String pwd = newPasswordEdit.getText().toString();
        if (isValidPassword(pwd) && pwd.length() >= 8 && pwd.length() <= 20) {
            String confirmPwd = confirmPasswordEdit.getText().toString();
            if (TextUtils.isEmpty(confirmPwd) || pwd.equals(confirmPwd)) {
                // result.success() covers the request itself, while "code" 0 in the returned JSON
                // is a separate success check. Both must pass, and a "result" object must be
                // present, before the token is used.
                LoginPresenter.getInstance().requestTokenLogin(account, token, confirmPwd, result -> {
                    if (result.success()) {
                        JSONObject jsonObject = result.data().json();
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            JSONObject resultJson = jsonObject.optJSONObject("result");
                            if (resultJson != null) {
                                String vt = resultJson.optString("verifyToken");
                                // 保存登录信息
                                LoginPresenter.getInstance().loginByPassword(getOwnerActivity(), account, confirmPwd, vt);
                                // The verify token is written to a file named from the account
                                // hash, and it is also handed to saveDeviceVerifyToken.
                                StorageUtils.saveCodeFile(Sign.md5(account) + StorageUtils.verifyFileName, vt);
                                LoginPresenter.getInstance().saveDeviceVerifyToken(account, vt);
                                dismiss();
                                ActivityExt.toast(Res.string("thee_ope_account_reset_pwd_success"));
                            } else {
                                ActivityExt.toast(jsonObject.optString("message"));
                            }
                        } else {
                            String message = jsonObject.optString("message");
                            // A message equal to the no-connection string is replaced by the
                            // general network error text. The comparison uses the resolved
                            // resource string, so it only matches the exact localized wording.
                            if (message.equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                                ActivityExt.toast(Res.string("thee_network_error_normal"));
                            } else {
                                ActivityExt.toast(message);
                            }
                        }
                    } else {
                        String message = result.message();
                        if (message.equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                            ActivityExt.toast(Res.string("thee_network_error_normal"));
                        } else {
                            ActivityExt.toast(message);
                        }
                    }
                });
            } else {
                ActivityExt.toast(Res.string("thee_ope_account_reset_pwd_not_same"));
            }
        } else {
            ActivityExt.toast(Res.string("thee_ope_account_reset_pwd_input_again"));
        }
    }

    /**
     * The back key is consumed by returning true, so the default handling does not run. It returns
     * to the login dialog like the back icon does.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键回到登录弹窗
            loginDialog.show();
            dismiss();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same filter shape as PasswordLayoutInflater.applyCharFilter, but a space is also allowed. It
     * replaces any existing filters on the field and caps input at 20 characters.
     */
    public final void applyCharFilter(EditText editText) {
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (ALLOWED_CHARS_WITH_SPACE.contains(String.valueOf(c))) {
                    builder.append(c);
                }
            }
            return builder;
        };
        editText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(20)});
    }

    /**
     * Counts distinct character classes: uppercase, lowercase, digit and special. It returns false
     * at the first character in none of them. For example, "abc123!!" has lowercase, digit and
     * special, so 3 classes and true, while "abcdef12" has only 2 and gives false. Length is not
     * checked here.
     */
    public final boolean isValidPassword(String pwd) {
        if (TextUtils.isEmpty(pwd)) return false;
        Set<Integer> typeSet = new HashSet<>();
        for (char c : pwd.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                typeSet.add(1); // 大写字母
            } else if (c >= 'a' && c <= 'z') {
                typeSet.add(2); // 小写字母
            } else if (c >= '0' && c <= '9') {
                typeSet.add(3); // 数字
            } else if (isSpecialChar(c)) {
                typeSet.add(4); // 特殊字符
            } else {
                return false; // 非法字符
            }
        }
        return typeSet.size() >= 3;
    }

    /**
     * A space counts as special. The set is the non-alphanumeric part of ALLOWED_CHARS_WITH_SPACE.
     */
    public final boolean isSpecialChar(char c) {
        String special = " !@#$%^&*()_+-=[]{}|;':\",./<>?";
        return special.contains(String.valueOf(c));
    }

    /**
     * Shows three states: 8 to 20 characters in green, empty in neutral grey, anything else in the
     * error style. For example, a 5-character input shows the red icon.
     */
    public final void updateLengthTip(String pwd) {
        boolean valid = pwd.length() >= 8 && pwd.length() <= 20;
        lengthIcon.setImageResource(valid ? Res.drawable("thee_ope_account_ic_pwd_select") : TextUtils.isEmpty(pwd) ? Res.drawable("thee_ope_account_ic_pwd_select_not") : Res.drawable("thee_ope_account_ic_pwd_select_red"));
        lengthTip.setTextColor(Res.getColor(valid ? Res.color("thee_ope_account_pwd_green") : TextUtils.isEmpty(pwd) ? Res.color("thee_ope_color_bind_skip") : Res.color("thee_color_primary")));
    }

    /**
     * Applies the same rule as isValidPassword but stops with break instead of returning, so the
     * indicator can still be painted in the same three states as updateLengthTip.
     */
    public final void updateTypeTip(String pwd) {
        boolean valid;
        if (TextUtils.isEmpty(pwd)) {
            valid = false;
        } else {
            Set<Integer> typeSet = new HashSet<>();
            valid = true;
            for (char c : pwd.toCharArray()) {
                if (c >= 'A' && c <= 'Z') {
                    typeSet.add(1);// 大写字母
                } else if (c >= 'a' && c <= 'z') {
                    typeSet.add(2);// 小写字母
                } else if (c >= '0' && c <= '9') {
                    typeSet.add(3);// 数字
                } else if (isSpecialChar(c)) {
                    typeSet.add(4);// 特殊字符
                } else {
                    valid = false;
                    break;// 非法字符
                }
            }
            valid = valid && typeSet.size() >= 3;
        }
        typeIcon.setImageResource(valid ? Res.drawable("thee_ope_account_ic_pwd_select") : TextUtils.isEmpty(pwd) ? Res.drawable("thee_ope_account_ic_pwd_select_not") : Res.drawable("thee_ope_account_ic_pwd_select_red"));
        typeTip.setTextColor(Res.getColor(valid ? Res.color("thee_ope_account_pwd_green") : TextUtils.isEmpty(pwd) ? Res.color("thee_ope_color_bind_skip") : Res.color("thee_color_primary")));
    }

    /**
     * Each field has its own visibility flag. Any target other than newPasswordEdit is treated as
     * the confirmation field. After the input type changes, the cursor moves to the end and the
     * filters are installed again.
     */
    public final void togglePasswordVisible(EditText target, ImageView icon) {
        if (target == newPasswordEdit) newPasswordVisible = !newPasswordVisible;
        else confirmPasswordVisible = !confirmPasswordVisible;
        boolean isVisible = target == newPasswordEdit ? newPasswordVisible : confirmPasswordVisible;
        if (isVisible) {
            target.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            icon.setImageResource(Res.drawable("thee_ope_account_ic_psw_visible_state"));
        } else {
            target.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            icon.setImageResource(Res.drawable("thee_ope_account_ic_psw_hide_state"));
        }
        target.setSelection(target.getText().length());
        applyCharFilter(target);
    }

    /**
     * All four warning helpers only set the visibility of the view they are given. Both watchers
     * pass the same warning view id.
     */
    private void setNewPwdWarning(int warnViewId, boolean show) {
        setViewVisible(warnViewId, show);
    }

    private void clearNewPwdWarning(int warnViewId, boolean show) {
        setViewVisible(warnViewId, show);
    }

    private void setConfirmPwdWarning(int warnViewId, boolean show) {
        setViewVisible(warnViewId, show);
    }

    private void clearConfirmPwdWarning(int warnViewId, boolean show) {
        setViewVisible(warnViewId, show);
    }

    /**
     * Clearing the text also fires the field's watcher, which disables submit. The field then
     * takes focus and the keyboard is requested for it.
     */
    public final void clearText(EditText target) {
        target.setText("");
        target.requestFocus();
        InputMethodManager imm = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(target, 0);
    }

    /**
     * Focus is always requested after 300ms. The keyboard is only shown when the options report
     * portrait mode.
     */
    private void showKeyboardDelayed(EditText input) {
        input.postDelayed(() -> {
            input.requestFocus();
            if (!TheeOperate.getOptions().isPortrait()) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 300);
    }

    private EditText getNewPasswordEdit() {
        return newPasswordEdit;
    }

    private EditText getConfirmPasswordEdit() {
        return confirmPasswordEdit;
    }
}
