/*
 * Picks and runs a silent login route for the game session. start3 stores the conditions and runs
 * an optional login-protocol check, then checkStoragePermission settles the storage-permission
 * state and calls dispatchLogin. dispatchLogin tries package login first, then the vending screen,
 * then a token read from storage files. Every route ends by handing an AlResult to
 * Login.getInstance().dispatchResult, either directly or through the LoginPresenter listener.
 * startLoginVending is a separate entry that goes only to the vending screen after its own
 * protocol check.
 */
package com.mivaria.operate.account.silent;

import android.Manifest.permission;
import android.os.Build;
import android.text.TextUtils;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.protocol.ProtocolModel;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentLoginImpl {

    /**
     * Assigned only by start3; dispatchLogin, loginWithPackage and checkStoragePermission
     * dereference it, so calling them before start3 throws a NullPointerException.
     */
    public SilentLoginConditions conditions;

    public void start3(SilentLoginConditions conditions) {
        this.conditions = conditions;
        // The protocol check runs only when the config's silentLoginProtocol flag is on; the
        // policy event id is recorded first so the check is reported under the login policy.
        if (OperateProvider.getInstance().getConfigModel().login.silentLoginProtocol) {
            EventId.EventAttribute.policyEventId = Res.getString(Res.string("thee_ope_event_id_policy_auth_login"));
            ProtocolModel.checkLoginProtocol(OperateProvider.getInstance().getActivity(), result -> {
                if (result.success()) {
                    checkStoragePermission();
                } else {
                    // Code 5 shows the cloud-quick protocol prompt and dispatches no login result
                    // from here; any other failure ends the login with code 1 and the protocol's
                    // own message.
                    if (result.code() == 5) {
                        // 弹出协议对话框被拒绝
                        ApiMain.promptCloudQuick(OperateProvider.getInstance().getActivity(),
                                Res.string("thee_ope_cloud_quick_trace_protocol"),
                                Res.string("thee_ope_cloud_quick_from_" + "silent_login" + "_protocol_aborted"),
                                Res.string("thee_ope_cloud_quick_prompt_" + "protocol"));
                    } else {
                        Login.getInstance().dispatchResult(new AlResult<Void>(1, false, result.message()));
                    }
                }
            });
        } else {
            // With no protocol check configured, the provider is told the protocol was skipped
            // before continuing to the storage check.
            OperateProvider.getInstance().skipProtocol();
            checkStoragePermission();
        }
    }

    /**
     * Routes are tried in a fixed priority: packageLogin wins even when vending is available, then
     * vending, then storage only if storageLogin is on and permission was recorded. For example,
     * packageLogin false, vending unavailable, storageLogin true and permission denied ends in a
     * code 3 failure.
     */
    public final void dispatchLogin() {
        ConfigModel.Login field = OperateProvider.getInstance().getConfigModel().login;
        boolean packageLogin = field.packageLogin;
        boolean storageLogin = field.storageLogin;
        if (packageLogin) {
            loginWithPackage();
        } else if (conditions.isVendingAvailable()) {
            loginWithVending();
        } else if (storageLogin && OperateProvider.getInstance().hasStoragePermission()) {
            loginWithStorage();
        } else {
            Login.getInstance().dispatchResult(new AlResult<Void>(3, false, Res.string("thee_ope_account_validate_login_failure")));
        }
    }

    /**
     * Reads the game's own code file first; only when its message is empty does it read the shared
     * code file, whose content is passed on as it is.
     */
    public void loginWithStorage() {
        EventId.EventAttribute.loginEventId = Res.getString(Res.string("thee_ope_event_id_login_storage"));
        // Status starts as "sdk" and is changed to "platform" only on the fallback read, so the
        // report shows which file supplied the token.
        EventId.EventAttribute.storageStatus = Res.getString(Res.string("thee_ope_report_storage_status_sdk"));
        StorageUtils.readCodeFile(StorageUtils.gameCodeFileName, result -> {
            if (TextUtils.isEmpty(result.message())) {
                EventId.EventAttribute.storageStatus = Res.getString(Res.string("thee_ope_report_storage_status_platform"));
                StorageUtils.readCodeFile(StorageUtils.codeFileName, resultFile ->
                        loginWithStorageToken(resultFile.message()));
            } else {
                loginWithStorageToken(result.message());
            }
        });
    }

    /**
     * Records the vending event id, then opens OperateActivity hosting AppSilentLoginFragment with
     * a translucent theme and no transition; the login result comes from that fragment, not from
     * this method.
     */
    public final void loginWithVending() {
        EventId.EventAttribute.loginEventId = Res.getString(Res.string("thee_ope_event_id_login_vending"));
        AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class)
                .fragment(AppSilentLoginFragment.class)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .useTransition(false).start();
    }

    public final void requestPermission() {
        AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class)
                .fragment(PermissionFragment.class)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .start();
        // The callback stores whether permission was granted and reruns dispatchLogin, so login
        // goes ahead either way; a denial only rules out the storage route.
        PermissionFragment.setCallback(result -> {
            OperateProvider.getInstance().setStoragePermission(result.success());
            dispatchLogin();
        });
    }

    /**
     * 走到拉起用户中心的逻辑
     */
    public void startLoginVending() {
        // Both the vendingLoginProtocol flag and needsProtocol must be true for a check; otherwise
        // the protocol is marked skipped and the vending screen opens at once.
        if (OperateProvider.getInstance().getConfigModel().login.vendingLoginProtocol && OperateProvider.getInstance().needsProtocol()) {
            EventId.EventAttribute.policyEventId = Res.getString(Res.string("thee_ope_event_id_policy_auth_login"));
            ProtocolModel.checkLoginProtocol(OperateProvider.getInstance().getActivity(), result -> {
                if (result.success()) {
                    loginWithVending();
                } else {
                    // Same handling as in start3: code 5 shows the cloud-quick prompt, and other
                    // failures dispatch code 1 with the protocol's message.
                    if (result.code() == 5) {
                        // 弹出协议对话框被拒绝
                        ApiMain.promptCloudQuick(OperateProvider.getInstance().getActivity(),
                                Res.string("thee_ope_cloud_quick_trace_protocol"),
                                Res.string("thee_ope_cloud_quick_from_" + "silent_login" + "_protocol_aborted"),
                                Res.string("thee_ope_cloud_quick_prompt_" + "protocol"));
                    } else {
                        Login.getInstance().dispatchResult(new AlResult<Void>(1, false, result.message()));
                    }
                }
            });
        } else {
            OperateProvider.getInstance().skipProtocol();
            loginWithVending();
        }
    }

    public final void checkStoragePermission() {
        // Storage permission is checked only below Android 10 (Q); on Q and later the permission
        // is marked as held and login dispatches at once.
        boolean api23 = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        if (api23) {
            // Both read and write permissions must be declared in the app for a grant to be
            // requested; if either is missing while storageLogin is on, login fails with code 3.
            boolean r = conditions.isPermissionDeclared(permission.READ_EXTERNAL_STORAGE);
            boolean w = conditions.isPermissionDeclared(permission.WRITE_EXTERNAL_STORAGE);

            // 有权限并且已获得
            if (r && w && AlChecker.isPermissionGranted(permission.READ_EXTERNAL_STORAGE) && AlChecker.isPermissionGranted(permission.WRITE_EXTERNAL_STORAGE)) {
                OperateProvider.getInstance().setStoragePermission(true);
                dispatchLogin();
            } else {
                // 不获取权限
                if (!OperateProvider.getInstance().getConfigModel().login.storageLogin) {
                    // With storage login disabled, the permission flag is left unchanged and
                    // dispatchLogin picks from the other routes.
                    dispatchLogin();
                } else { // 获取权限且未获得
                    if (r && w) {
                        ConfigModel.StoragePermissionPopup popup = OperateProvider.getInstance().getConfigModel().popups.storagePermission;
                        // A configured popup with confirm text is shown first, and only its
                        // positive button starts the request; a missing popup or empty text
                        // requests permission directly.
                        if (popup == null || TextUtils.isEmpty(popup.confirmText)) {
                            requestPermission();
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(OperateProvider.getInstance().getActivity(),
                                    new AbsDialog.Builder()
                                            .positiveButton(popup.confirmText, (dialog1, which) -> {
                                                requestPermission();// 拉起申请权限弹框
                                                dialog1.dismiss();
                                            }).title(popup.title),
                                    popup.message);
                            dialog.show();
                        }
                    }
                    else {
                        // 未声明文件读写权限
                        Login.getInstance().dispatchResult(new AlResult<Void>(
                                3,
                                false,
                                Res.getString(Res.string("thee_ope_account_storage_permission_register")))
                        );
                    }
                }
            }
        } else {
            // 直接登录
            OperateProvider.getInstance().setStoragePermission(true);
            dispatchLogin();
        }
    }

    /**
     * Sets the singleton presenter's listener before starting the login so that any result,
     * success or failure, is forwarded unchanged to the Login dispatcher. The token is decoded
     * with XBoxUtils and sent with source "3".
     */
    public final void loginWithStorageToken(String token) {
        LoginPresenter loginPresenter = LoginPresenter.getInstance();
        loginPresenter.setListener(result -> Login.getInstance().dispatchResult(result));
        loginPresenter.loginWithSource("3", XBoxUtils.decode(token), "KEY_STORAGE_LOGIN_SOURCE");
    }

    /**
     * 通过第三方包名登录
     */
    public final void loginWithPackage() {
        EventId.EventAttribute.loginEventId = Res.getString(Res.string("thee_ope_event_id_login_package"));
        LoginPresenter loginPresenter = LoginPresenter.getInstance();
        String mResult = OperateProvider.getInstance().getPackageLoginExtra();
        if (TextUtils.isEmpty(mResult)) {
            if (conditions.isVendingAvailable()) {
                loginWithVending();
            } else if (OperateProvider.getInstance().getConfigModel().login.storageLogin && OperateProvider.getInstance().hasStoragePermission()) {
                loginWithStorage();
            } else {
                Login.getInstance().dispatchResult(AlResult.BAD);
            }
        } else {
            OperateProvider.getInstance().setPackageLoginExtra(mResult);
            loginPresenter.setListener(result -> {
                if (result.success()) {
                    Login.getInstance().dispatchResult(result);
                } else {
                    if (conditions.isVendingAvailable()) {
                        loginWithVending();
                    } else if (OperateProvider.getInstance().getConfigModel().login.storageLogin && OperateProvider.getInstance().hasStoragePermission()) {
                        loginWithStorage();
                    } else {
                        Login.getInstance().dispatchResult(AlResult.BAD);
                    }
                }
            });

            // 解析AuthCode参数
            String authCode = parseAuthCode(mResult);
            loginPresenter.loginWithSource("2", authCode, "KEY_PACKAGE_LOGIN_SOURCE");
        }
    }

    /**
     * Returns the "authCode" string from the JSON extra; for example, {"authCode":"abc"} yields
     * "abc". Null input, malformed JSON or a missing key all yield "", which is still sent to the
     * presenter.
     */
    public final String parseAuthCode(String extra) {
        if (extra == null) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(extra);
            return jsonObject.optString("authCode", "");
        } catch (JSONException ignore) {
        }

        return "";
    }
}
