/*
 * Drives the bottom part of the login dialog, shared by the phone, password, one-key and test
 * login types. applyLayoutByType sets the texts and, by type, either enables the commit button
 * outright or binds input watchers that enable it only while both fields hold text.
 * bindCommitButton routes each click by the same type string to a login method. Every method
 * except the test one first requires the bottom agreement box to be ticked and shows
 * CheckProtocolDialog otherwise. The static EventId.EventAttribute fields carry click details to
 * EventReport, and the two agreement boxes are kept in step with the app-login layout.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;
import com.mivaria.operate.support.security.Sign;

/**
 * 底部布局辅助类 用于管理底部登录布局
 */
class BottomLayoutHelper {
    
    /**
     * 刷新手机登录按钮.
     *
     * @param dialog 主要登录对话框
     */
    public static void refreshMobileLoginButton(LoginDialog dialog) {
        // Thin wrapper that the phone input watcher calls on each text change.
        updateMobileLoginButton(dialog);
    }
    
    /**
     * 刷新密码登录按钮.
     *
     * @param dialog 主要登录对话框
     */
    public static void refreshPasswordLoginButton(LoginDialog dialog) {
        updatePasswordLoginButton(dialog);
    }
    
    /**
     * 开始密码登录.
     *
     * @param dialog  主要登录对话框
     * @param entity 登录对话框实体
     */
    public static void startPasswordLogin(LoginDialog dialog, LoginDialogEntity entity) {
        loginWithPassword(dialog, entity);
    }
    
    /**
     * 更新密码登录按钮状态.
     *
     * @param dialog 主要登录对话框
     */
    public static void updatePasswordLoginButton(LoginDialog dialog) {
        // The button is enabled only when both fields hold text. Nothing is trimmed, so a single
        // space counts, while an empty code field gives the disabled colour #FF959D.
        EditText edtPhone = (EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText edtCode = (EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        boolean enableCommit = !TextUtils.isEmpty(edtPhone.getText()) && !TextUtils.isEmpty(edtCode.getText());
        TextView tvCommit = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        tvCommit.setTextColor(Color.parseColor(enableCommit ? "#FFFFFF" : "#FF959D"));
        tvCommit.setEnabled(enableCommit);
    }
    
    /**
     * 绑定帮助和同意复选框.
     *
     * @param dialog 主要登录对话框
     */
    public static void bindHelpAndAgreement(final LoginDialog dialog) {
        TextView tvHelp = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_tv_help"));
        final CheckBox appAgreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox agreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        
        tvHelp.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // loginMethod is not written here, so the report carries whatever value the static
                // field last held.
                CustomerProvider.getInstance().openCustomerService(dialog.getOwnerActivity(), true);
                EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_help_button"));
                EventReport.reportLoginDialogClick();
            }
        });
        
        // Mirrors into the app-layout box; unlike that side, every click here is reported, checked
        // or not.
        agreement.setOnClickListener(v -> {
            appAgreement.setChecked(agreement.isChecked());
            EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_check"));
            EventReport.reportLoginDialogClick();
        });
    }
    
    /**
     * 绑定手机输入观察程序.
     *
     * @param dialog 主要登录对话框
     */
    public static void bindMobileInputWatchers(final LoginDialog dialog) {
        EditText edtPhone = (EditText) dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText edtCode = (EditText) dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        
        // Sets the button state from the current text before any typing, since the watcher only
        // runs on a change.
        updateMobileLoginButton(dialog);
        // One watcher serves both fields, so a change in either rechecks both.
        DefaultTextWatcher textWatcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                refreshMobileLoginButton(dialog);
            }
        };
        edtPhone.addTextChangedListener(textWatcher);
        edtCode.addTextChangedListener(textWatcher);
    }
    
    /**
     * 绑定密码输入观察程序.
     *
     * @param dialog 主要登录对话框
     */
    public static void bindPasswordInputWatchers(final LoginDialog dialog) {
        EditText edtPhone = (EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText edtCode = (EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        
        // The same initial check as in the phone case, applied to the password fields.
        updatePasswordLoginButton(dialog);
        DefaultTextWatcher textWatcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                refreshPasswordLoginButton(dialog);
            }
        };
        edtPhone.addTextChangedListener(textWatcher);
        edtCode.addTextChangedListener(textWatcher);
    }
    
    /**
     * 开始单键登录.
     *
     * @param dialog 主要登录对话框
     * @param entity 登录对话框实体
     */
    public static void startOnekeyLogin(LoginDialog dialog, LoginDialogEntity entity) {
        loginOnekey(dialog, entity);
    }
    
    /**
     * 开始手机登录.
     *
     * @param dialog 主要登录对话框
     * @param entity 登录对话框实体
     */
    public static void startMobileLogin(LoginDialog dialog, LoginDialogEntity entity) {
        loginMobile(dialog, entity);
    }
    
    /**
     * 根据登录类型显示不同的布局.
     *
     * @param dialog     主要登录对话框
     * @param loginType  登录类型
     * @param agreement  协议
     * @param commitText 提交文本
     * @param appText    应用程序文本
     * @param helpText   帮助文本
     */
    public static void applyLayoutByType(final LoginDialog dialog, String loginType,
            String agreement, String commitText, String appText, String helpText) {
        AlignTextView mAtvAgreement = (AlignTextView) dialog.findViewById(Res.id("thee_ope_account_id_atv_agreement"));
        mAtvAgreement.setAlignText(agreement, Res.color("thee_ope_color_bind_skip"),
                3, 12);
        
        TextView tvCommit = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        TextView tvApp = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_tv_app"));
        TextView tvHelp = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_tv_help"));
        tvCommit.setText(commitText);
        tvApp.setText(appText);
        // An empty app text hides the app button and frees its space.
        tvApp.setVisibility(TextUtils.isEmpty(appText) ? View.GONE : View.VISIBLE);
        tvHelp.setText(helpText);
        // loginType must not be null, because a switch on a null string throws. One-key and test
        // start enabled, phone and password wait for input, and any other type leaves the button
        // as the layout defined it.
        switch (loginType) {
            case "onekey":
            case "test":
                tvCommit.setTextColor(Color.parseColor("#FFFFFF"));
                tvCommit.setEnabled(true);
                break;
            case "phone":
                bindMobileInputWatchers(dialog);
                break;
            case "password":
                bindPasswordInputWatchers(dialog);
                break;
        }
    }
    
    /**
     * 开始测试登录.
     *
     * @param dialog 主要登录对话框
     * @param entity 设备检查实体
     */
    public static void startTestLogin(LoginDialog dialog, CheckEntity entity) {
        loginWithTestAccount(dialog, entity);
    }
    
    /**
     * 用单键登录实体登录.
     * 处理登录启动
     *
     * @param dialog  主要登录对话框
     * @param entity 登录对话框实体
     */
    public static void loginOnekey(LoginDialog dialog, LoginDialogEntity entity) {
        final CheckBox appAgreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox agreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        
        // Only the bottom box is checked here; the click listeners keep it in step with the app
        // box.
        if (agreement.isChecked()) {
            // The one-key login goes through the dialog's quickLogin object with the owner
            // activity.
            dialog.quickLogin.login(dialog.getOwnerActivity());
        } else {
            // On acceptance both boxes are ticked before logging in, so the next attempt skips the
            // protocol dialog.
            new CheckProtocolDialog(dialog.getOwnerActivity(), entity.getProtocol(),
                    "onekey", result -> {
                appAgreement.setChecked(true);
                agreement.setChecked(true);
                dialog.quickLogin.login(dialog.getOwnerActivity());
            }).show();
        }
    }
    
    /**
     * 用密码登录.
     * 从输入字段获取电话号码和代码，，进行密码登录。
     *
     * @param dialog  主要登录对话框
     * @param entity 登录对话框实体
     */
    public static void loginWithPassword(LoginDialog dialog, LoginDialogEntity entity) {
        EditText edtPhone = (EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText edtCode = (EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        // Unlike the phone and test paths, these values are not trimmed.
        String phone = edtPhone.getText().toString(), code = edtCode.getText().toString();
        // The token must not be null, because isEmpty is called on it next. A token held by the
        // presenter is used directly.
        String verifyToken = LoginPresenter.getInstance().getDeviceVerifyToken(phone);
        // When no token is held, the file named from the MD5 of the phone is read and the login
        // continues in the callback, with an empty token if the read fails.
        if (verifyToken.isEmpty()) {
            StorageUtils.readCodeFile(Sign.md5(phone) + StorageUtils.verifyFileName,
                    reault -> confirmPasswordLogin(dialog, entity, phone, code,
                            reault.success() ? reault.message(): ""));
        } else {
            // The login starts before the token is written to the file, which lets a later lookup
            // for the same phone read it back.
            confirmPasswordLogin(dialog, entity, phone, code, verifyToken);
            // 保存verify
            StorageUtils.saveCodeFile(Sign.md5(phone) + StorageUtils.verifyFileName,
                    verifyToken);
        }
    }
    
    /**
     * 通过手机登录.
     * 从输入字段获取电话号码和验证代码，检查协议，并对他们进行登录
     *
     * @param dialog  主要登录对话框
     * @param entity 登录对话框实体
     */
    public static void loginMobile(LoginDialog dialog, LoginDialogEntity entity) {
        final CheckBox appAgreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox agreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        
        EditText edtPhone = (EditText) dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText edtCode = (EditText) dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        // Phone and code are trimmed here, although the watcher enables the button on untrimmed
        // text.
        final String phone = edtPhone.getText().toString().trim();
        final String code = edtCode.getText().toString().trim();
        
        // The same agreement gate as the other paths, with the protocol dialog tagged "phone".
        if (agreement.isChecked()) {
            LoginPresenter.getInstance().loginByMobile(dialog.getOwnerActivity(), phone, code);
        } else {
            // The activity is captured now so the later callback uses the same one.
            final Activity ownerActivity = dialog.getOwnerActivity();
            new CheckProtocolDialog(ownerActivity, entity.getProtocol(), "phone",
                    result -> {
                appAgreement.setChecked(true);
                agreement.setChecked(true);
                LoginPresenter.getInstance().loginByMobile(ownerActivity, phone, code);
            }).show();
        }
    }
    
    /**
     * 绑定提交按钮
     *
     * @param dialog   主要登录对话框
     * @param entity   登录对话框实体
     * @param loginType 登录类型
     */
    public static void bindCommitButton(final LoginDialog dialog,
            final LoginDialogEntity entity, final String loginType) {
        TextView tvCommit = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        tvCommit.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The click is reported before dispatch, so it is counted even for a type with no
                // case below.
                EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventReport.reportLoginDialogClick();
                switch (loginType) {
                    case "onekey":
                        startOnekeyLogin(dialog, entity);
                        break;
                    case "phone":
                        startMobileLogin(dialog, entity);
                        break;
                    case "password":
                        startPasswordLogin(dialog, entity);
                        break;
                    case "test":
                        // The test path gets only the device-check data rather than the whole
                        // entity.
                        startTestLogin(dialog, entity.getDeviceCheck());
                        break;
                }
            }
        });
    }
    
    /**
     * Shared by both outcomes of the token lookup in loginWithPassword; its final false argument
     * differs from the test-account call, which passes true.
     */
    public static void confirmPasswordLogin(LoginDialog dialog, LoginDialogEntity entity,
            String phone, String code, String verifyToken) {
        final CheckBox appAgreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox agreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        // Only the bottom box gates the login; accepting the protocol ticks both boxes first.
        if (agreement.isChecked()) {
            LoginPresenter.getInstance().handlePasswordLogin(dialog, entity.getDeviceCheck(),
                    phone, code, verifyToken, false);
        } else {
            new CheckProtocolDialog(dialog.getOwnerActivity(), entity.getProtocol(),
                    "password", result -> {
                appAgreement.setChecked(true);
                agreement.setChecked(true);
                LoginPresenter.getInstance().handlePasswordLogin(dialog,
                        entity.getDeviceCheck(), phone, code, verifyToken, false);
            }).show();
        }
    }
    
    /**
     * 更新手机登录按钮.
     *
     * @param dialog 主要登录对话框
     */
    public static void updateMobileLoginButton(LoginDialog dialog) {
        EditText edtPhone = (EditText) dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText edtCode = (EditText) dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        // The same rule as the password button, applied to the phone-login fields.
        boolean enableCommit = !TextUtils.isEmpty(edtPhone.getText()) && !TextUtils.isEmpty(edtCode.getText());
        TextView tvCommit = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_tv_commit"));
        tvCommit.setTextColor(Color.parseColor(enableCommit ? "#FFFFFF" : "#FF959D"));
        tvCommit.setEnabled(enableCommit);
    }
    
    /**
     * 用测试账号登录.
     * 从输入字段获取账号和密码进行测试账号登录
     *
     * @param dialog 主要登录对话框
     * @param entity 设备检查实体
     */
    public static void loginWithTestAccount(LoginDialog dialog, CheckEntity entity) {
        // There is no agreement check and no verify token: the trimmed name and password go
        // straight to handlePasswordLogin with an empty token and true as the last argument.
        EditText edtName = (EditText) dialog.findViewById(Res.id("thee_ope_account_test_id_edt_name"));
        EditText edtPwd = (EditText) dialog.findViewById(Res.id("thee_ope_account_test_id_edt_psw"));
        String name = edtName.getText().toString().trim();
        String pwd = edtPwd.getText().toString().trim();
        LoginPresenter preset = LoginPresenter.getInstance();
        preset.handlePasswordLogin(dialog, entity, name, pwd, "", true);
    }
}
