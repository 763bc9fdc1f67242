/*
 * Coordinates the account login paths and hands each outcome to a shared result listener.
 * Password, SMS, one-key, app-grant and client-code logins call LoginModel and, on success, pass
 * the LoginEntity to handleLoginEntity. That method stores the entity and calls fetchUserInfo,
 * which loads platform user info and records registering, currentAccount and currentUserInfo.
 * autoLogin instead restores a serialized LoginEntity and runs a protocol check.
 * checkAntiAddiction then asks AntiPresenter for a status and, when allowed, loginWithSavedAccount
 * loads the game accounts and either authenticates the default account behind a banner, logs into
 * the first account for a new registration, or opens a selector dialog. One shared instance serves
 * every caller, and its public fields are read and written by these asynchronous callbacks.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountslector.AccountChangeDialog;
import com.mivaria.operate.account.accountslector.AccountSelectorDialog;
import com.mivaria.operate.account.accountslector.AccountTipsModel;
import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.accountslector.CreateAccountModel;
import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.anti.AgaStatus;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.anti.view.SyncDialog;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.protocol.ProtocolUpgradeModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.persist.SdkSerialize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents data to the {@link LoginDialog}
 *
 */
public class LoginPresenter {

    /**
     * Issues the login and account requests for this presenter; each callback passed to it decides
     * the next step of the flow.
     */
    public final LoginModel model = new LoginModel();
    /**
     * Receives the end of a flow: AlResult.OK once a game account's user info is stored, otherwise
     * a failure, usually with code 3. Callbacks call it without a null check, so it must be set
     * through setListener (or showLoginDialog) before a login starts.
     */
    public AlListener<Void> listener;
    /**
     * Holds the login token, not an account name: fetchUserInfo and autoLogin store the token
     * here, and it is later passed as the token to loadAccounts and the account dialogs.
     */
    public String currentAccount;
    /**
     * Platform user info from the last successful fetch; the default-account banner reads its
     * avatar and the selector dialogs receive it.
     */
    public PlatformUserInfoEntity currentUserInfo;
    /**
     * When true and no default-account banner is shown, the saved-account step logs straight into
     * the first game account instead of opening the selector; setListener and autoLogin reset it
     * to false.
     */
    public boolean registering; // 标记是否为注册用户

    //登录接口错误码list
    public static final int CODE_SMS_VERIFY_REQUIRED = 100002;//需要验证短信验证码，展示确认界面
    public static final int CODE_DEVICE_VERIFY_REQUIRED = 100004;//需要验证设备，展示设备验证界面
    public static final int CODE_PASSWORD_ERROR = 100005;//密码错误
    public static final int CODE_ACCOUNT_ERROR = 100101;//账号错误，用户确认后切换到手机登录
    //登录类型
    public static final String LOGIN_TYPE_TEST = "test";
    /**
     * Values written under LOGIN_TYPE_KEY by setLoginType; in this class only the password and
     * phone types are ever stored.
     */
    public static final String LOGIN_TYPE_PASSWORD = "password";
    public static final String LOGIN_TYPE_ONEKEY = "onekey";
    public static final String LOGIN_TYPE_QUICK = "quick";
    public static final String LOGIN_TYPE_PHONE = "phone";
    //preference key
    public static final String DEVICE_VERIFY_TOKEN_KEY = "key_device_verify_pass_token";
    /**
     * getLoginType returns an empty string when no type has been saved yet.
     */
    public static final String LOGIN_TYPE_KEY = "login_type";
    /**
     * Stores the account typed in a password login, or the phone number of an SMS login, after the
     * request succeeds.
     */
    public static final String LAST_LOGIN_ACCOUNT_KEY = "key_last_login_account";


    /**
     * Created eagerly, so getInstance never returns null and every caller shares the same fields
     * and listener.
     */
    public static final LoginPresenter INSTANCE = new LoginPresenter();

    public static LoginPresenter getInstance() {
        return INSTANCE;
    }

    public String getLoginType() {
        return SdkPreference.get(LOGIN_TYPE_KEY, "");
    }

    public void setLoginType(String type) {
        SdkPreference.set(LOGIN_TYPE_KEY, type);
    }


    /**
     * Clearing registering here means a new flow counts as a non-registration until fetchUserInfo
     * or loginWithSource sets it from the server response.
     */
    public void setListener(AlListener<Void> listener) {
        registering = false;
        this.listener = listener;
    }

    public void setCurrentAccount(String currentAccount) {
        this.currentAccount = currentAccount;
    }

    // 保存设备验证通过后得到的token
    public void saveDeviceVerifyToken(String account, String deviceVerifyToken) {
        // The key is the account followed by the suffix, so each account keeps its own token; for
        // account "abc" the key is "abckey_device_verify_pass_token".
        SdkPreference.set(account + DEVICE_VERIFY_TOKEN_KEY, deviceVerifyToken);
    }

    public String getDeviceVerifyToken(String account) {
        // Returns an empty string when the account has never passed device verification.
        return SdkPreference.get(account + DEVICE_VERIFY_TOKEN_KEY, "");
    }

    public String getLastLoginAccount() {
        // Empty string when no login has been saved yet.
        String account = SdkPreference.get(LAST_LOGIN_ACCOUNT_KEY, "");
        return account;
    }

    // 保存最近一次登录的帐号
    public final void saveLastLoginAccount(String account) {
        SdkPreference.set(LAST_LOGIN_ACCOUNT_KEY, account);
    }

    public boolean isValidPhone(CharSequence phone) {
        // Only the length is checked, so any 11-character text passes and 10 or 12 characters
        // fail; the characters themselves are not checked to be digits.
        return !TextUtils.isEmpty(phone) && phone.length() == 11;
    }

    /**
     * Passes the listener straight to the model; no progress dialog or error handling is added
     * here.
     */
    public void loadAccountTips(AlListener<AccountTipsModel> listener) {
        model.fetchAccountTips(listener);
    }

    /**
     * Password login driven from the login dialog. Success goes into handleLoginEntity, which
     * keeps the progress dialog until user info is loaded. Account or password errors open a tips
     * dialog, a device-verification requirement opens a verification dialog and then retries, and
     * any other error reaches the listener with code 3.
     */
    public void handlePasswordLogin(final LoginDialog dialog, final CheckEntity checkEntity, final String account, final String password, final String deviceVerifyToken, boolean fromQuickLogin) {
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_PASSWORD_LOGIN_SOURCE");
        final ProgressDialog progressDialog = ProgressDialog.show(dialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        model.loginByPassword(account, password, deviceVerifyToken, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                if (result.success()) {
                    // A login started from quick login does not overwrite the saved login type or
                    // last account.
                    if (!fromQuickLogin) {
                        setLoginType(LoginPresenter.LOGIN_TYPE_PASSWORD);
                        saveLastLoginAccount(account);
                    }
                    LoginEntity loginEntity = result.data();
                    handleLoginEntity(progressDialog, loginEntity.isRegister(), loginEntity);
                } else {
                    if (result.code() == CODE_ACCOUNT_ERROR || result.code() == CODE_PASSWORD_ERROR) {
                        // The tips dialog reports success when the user accepts the offer to
                        // switch to phone login; any other outcome returns to the password form.
                        new ErrorTipsDialog(dialog.getOwnerActivity(), result.message(), result.code() == CODE_ACCOUNT_ERROR,
                                new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> tipsResult) {
                                        if (tipsResult.success()) {
                                            // The typed account is handed to the phone form, and
                                            // returning skips the refocus below.
                                            dialog.switchToPhoneLogin(account);
                                            return;
                                        }
                                        // Only for a wrong password is the password field shown
                                        // again; an account error just refocuses the input.
                                        if (result.code() == CODE_PASSWORD_ERROR) {
                                            PasswordLayoutInflater.showPassword(dialog);
                                        }
                                        dialog.focusInput((EditText) dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone")));

                                    }
                                }).show();

                        // Dismissed now because no request is pending while the tips dialog is
                        // open.
                        progressDialog.dismiss();
                    } else if (result.code() == CODE_DEVICE_VERIFY_REQUIRED) {
                        // The verification dialog returns the device token in its result; the
                        // inner result parameter shadows the outer one.
                        new DeviceVerifyDialog(dialog.getOwnerActivity(), checkEntity, account, new AlListener<String>() {
                            @Override
                            public void onFinished(AlResult<String> result) {
                                // Retries the same login with the new token as deviceVerifyToken,
                                // which shows a fresh progress dialog; a second verification
                                // demand would open another dialog in the same way.
                                handlePasswordLogin(dialog, checkEntity, account, password, result.data(), fromQuickLogin);
                            }
                        }).show();
                        progressDialog.dismiss();
                    } else {
                        listener.onFinished(new AlResult<>(3, false, result.message()));
                        progressDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Password login without the dialog-specific handling: success always records the login type
     * and last account, and every failure, device verification included, goes to the listener with
     * code 3.
     */
    public void loginByPassword(Activity activity, final String account, String password, String deviceVerifyToken) {
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_PASSWORD_LOGIN_SOURCE");
        final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        model.loginByPassword(account, password, deviceVerifyToken, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                if (result.success()) {
                    setLoginType(LoginPresenter.LOGIN_TYPE_PASSWORD);
                    saveLastLoginAccount(account);
                    LoginEntity loginEntity = result.data();
                    handleLoginEntity(progressDialog, loginEntity.isRegister(), loginEntity);
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                    progressDialog.dismiss();
                }
            }
        });
    }


    /**
     * Requests an SMS code for the trimmed phone text. The progress dialog is dismissed once the
     * request completes, whatever the outcome.
     */
    public void sendSmsCode(final LoginDialog dialog, final EditText editText, final TextView smsBtn) {
        final ProgressDialog progressDialog = ProgressDialog.show(dialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        progressDialog.show();
        String phone = editText.getText().toString().trim();

        model.sendSmsCode(phone, new AlListener<SmsModel>() {
            @Override
            public void onFinished(AlResult<SmsModel> result) {
                if (result.success()) {
                    // Even on success, only code 0 starts the countdown, using the countdown
                    // length the server returned.
                    if (result.code() == 0) {
                        dialog.startSmsCountdown(smsBtn, editText, result.data().getCountdown(), result.message());
                    } else if (result.code() == CODE_SMS_VERIFY_REQUIRED) {
                        SmsModel smsEntity = result.data();
                        dialog.showSmsConfirm(smsEntity.getPhone(), smsEntity.getToken(), result.message());
                    } else {
                        listener.onFinished(new AlResult<>(3, false, result.message()));
                    }
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * SMS login; the login source is set inside the callback, after the response, and the phone is
     * saved as the last account only after handleLoginEntity has started its requests.
     */
    public void loginByMobile(Activity activity, final String phone, String smsCode) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        model.loginBySms(phone, smsCode, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_MOBILE_LOGIN_SOURCE");
                if (result.success()) {
                    setLoginType(LoginPresenter.LOGIN_TYPE_PHONE);
                    LoginEntity loginEntity = result.data();
                    handleLoginEntity(progressDialog, loginEntity.isRegister(), loginEntity);
                    saveLastLoginAccount(phone);
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Starts the one-key login SDK wrapper and opens the login dialog in either case: a failed
     * init opens it without quick login, while a delivered phone number opens it with quick login
     * available.
     */
    public void startQuickLogin(final Activity activity) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progressDialog.show();
        final QuickLogin quickLogin = new QuickLogin();
        quickLogin.initAndLogin(activity, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // A successful result here opens nothing; the DataListener below is the
                        // path that carries the phone number.
                        if (!result.success()) {
                            verifyQuickLogin(activity, quickLogin, progressDialog, false, "");
                        }
                    }
                }, new DataListener<String>() {
                    @Override
                    public void onFinished(int code, String msg, String phone) {
                        String q_mobile = phone;
                        // An empty number falls back to an 11-asterisk placeholder, used as the
                        // dialog hint.
                        if (TextUtils.isEmpty(q_mobile)) {
                            q_mobile = "***********";
                        }
                        verifyQuickLogin(activity, quickLogin, progressDialog, true, q_mobile);
                    }
                }
        );
    }

    /**
     * Fetches the login dialog layout, telling the server whether quick login is available.
     * Failure is reported straight to Login with code 3, because this presenter's listener has not
     * yet been installed by showLoginDialog.
     */
    public final void verifyQuickLogin(final Activity activity, final QuickLogin quickLogin, final ProgressDialog progressDialog, boolean quickAvailable, final String phone) {
        model.fetchLoginDialog(quickAvailable, new AlListener<LoginDialogEntity>() {
            @Override
            public void onFinished(AlResult<LoginDialogEntity> result) {
                if (result.success()) {
                    LoginDialogEntity dialogEntity = result.data();
                    // The phone number or placeholder becomes the dialog's hint.
                    dialogEntity.setHint(phone);
                    showLoginDialog(activity, quickLogin, progressDialog, dialogEntity);
                } else {
                    progressDialog.dismiss();
                    Login.getInstance().onLoginResult(new AlResult<Void>(3, false, result.message()));
                }
            }
        });
    }

    /**
     * Closes any other open login dialog first, then installs the listener that forwards successes
     * to Login and turns failures into toasts.
     */
    public void showLoginDialog(final Activity activity, final QuickLogin quickLogin, ProgressDialog progressDialog, LoginDialogEntity dialogEntity) {
        BaseLoginDialog.sendCloseBroadcast(activity);
        LoginDialog loginDialog = new LoginDialog(activity, dialogEntity, quickLogin);
        setListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    Login.getInstance().onLoginResult(result);
                } else if (result.message().equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                    ActivityExt.toast(Res.string("thee_network_error_normal"));
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The QuickLogin instance is released whenever the dialog goes away, whether the
                // login succeeded or was cancelled.
                quickLogin.release(activity);
            }
        });
        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling reports code 1 to Login rather than the code 3 used for request
                // failures.
                Login.getInstance().onLoginResult(new AlResult<Void>(1, false, Res.string("thee_ope_account_login_user_cancelled")));
            }
        });
        loginDialog.show();
        // Dismissed only after the login dialog is showing, so the user never sees a gap between
        // the two.
        progressDialog.dismiss();
    }

    /**
     * Client-grant login with an app id and signature; unlike the password and SMS paths, it
     * records neither a login type nor a last account.
     */
    public void loginWithApp(final ProgressDialog progressDialog, String appId, String signature) {
        model.loginByClientGrant(appId, signature, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_APP_LOGIN_SOURCE");
                if (result.success()) {
                    LoginEntity loginEntity = result.data();
                    handleLoginEntity(progressDialog, loginEntity.isRegister(), loginEntity);
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * The register flag is read from the response, as on the other login paths.
     */
    public void loginWithQuick(final ProgressDialog progressDialog, String token, String phone, final boolean register) {
        // The model is called with the phone first and the token second, the reverse of this
        // method's parameter order.
        model.loginByOneKey(phone, token, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_QUICK_LOGIN_SOURCE");
                if (result.success()) {
                    handleLoginEntity(progressDialog, result.data().isRegister(), result.data());
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Login with a client code. The caller's login source is stored before the request, and the
     * provider is marked logged in before user info has loaded. No progress dialog is involved, so
     * handleLoginEntity receives null.
     */
    public void loginWithSource(final String appId, final String deviceId, String loginSource) {
        SdkPreference.set("KEY_LOGIN_SOURCE", loginSource);
        model.loginByClientCode(appId, deviceId, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                if (result.success()) {
                    OperateProvider.getInstance().setLogin(true);
                    LoginEntity loginEntity = result.data();
                    registering = loginEntity.isRegister();
                    handleLoginEntity(null, loginEntity.isRegister(), loginEntity);
                } else {
                    // For server code 100103 the stored code files are cleared before the failure
                    // is reported.
                    if (result.code() == 100103) {
                        StorageUtils.clearCodeFiles(true);
                    }
                    // The server's own code is passed through here, unlike the fixed code 3 used
                    // on the other paths.
                    listener.onFinished(new AlResult<>(result.code(), false, result.message()));
                }
            }
        });
    }

    /**
     * Resumes a session from a saved token. The platform user info is fetched, and the LoginEntity
     * comes from local serialized storage instead of a login response. A protocol-upgrade check
     * then decides between finishing the login, showing the protocol dialog, or reporting the
     * result.
     */
    public void autoLogin(String token) {
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_AUTO_LOGIN_SOURCE");
        model.fetchPlatformUserInfo(token, new AlListener<PlatformUserInfoEntity>() {
            @Override
            public void onFinished(AlResult<PlatformUserInfoEntity> result) {
                if (result.success()) {
                    LoginEntity loginEntity = SdkSerialize.deserialize(LoginEntity.class);
                    OperateProvider.getInstance().getUserProvider().setLoginEntity(loginEntity);
                    PlatformUserInfoEntity userInfo = result.data();
                    OperateProvider.getInstance().getUserProvider().setPlatformUserInfo(userInfo);
                    registering = false;
                    currentAccount = token;
                    currentUserInfo = result.data();
                    ProtocolUpgradeModel.checkUpgrade(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            // Code 1 is handled the same as success; checkAntiAddiction then runs
                            // without a progress dialog.
                            if (result.success() || result.code() == 1) {
                                OperateProvider.getInstance().setLogin(true);
                                OperateProvider.getInstance().notifyLoggedIn();
                                checkAntiAddiction(null);
                            } else if (result.code() == 5) {
                                ApiMain.showProtocolDialog(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_cloud_quick_trace_protocol"), Res.string("thee_ope_cloud_quick_from_protocol_aborted"), Res.string("thee_ope_cloud_quick_prompt_protocol"));
                            } else {
                                listener.onFinished(new AlResult<>(result.code(), result.success(), result.message()));
                            }
                        }
                    });
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                }
            }
        });
    }

    /**
     * Starts a separate request for the login code, whose encoded result goes to
     * StorageUtils.saveCodeWhenEnabled without blocking the login. The entity is stored in the
     * user provider before user info is fetched, so later steps such as getAccountChangeDialog can
     * read its token.
     */
    public final void handleLoginEntity(final ProgressDialog progressDialog, final boolean register, LoginEntity loginEntity) {
        model.fetchLoginCode(loginEntity.getToken(), new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                String cloudStr = XBoxUtils.encode(result.data());
                StorageUtils.saveCodeWhenEnabled(StorageUtils.gameCodeFileName, cloudStr);
            }
        });

        OperateProvider.getInstance().getUserProvider().setLoginEntity(loginEntity);
        fetchUserInfo(progressDialog, register, loginEntity.getToken());
    }

    /**
     * On success it stores the user info, notifies account observers and records the session
     * fields before the anti-addiction check. The progress dialog may be null (client-code login)
     * or already closed, hence the guarded dismiss on failure.
     */
    public final void fetchUserInfo(final ProgressDialog progressDialog, final boolean register, String token) {
        model.fetchPlatformUserInfo(token, new AlListener<PlatformUserInfoEntity>() {
            @Override
            public void onFinished(AlResult<PlatformUserInfoEntity> result) {
                if (result.success()) {
                    PlatformUserInfoEntity userInfo = result.data();
                    OperateProvider.getInstance().getUserProvider().setPlatformUserInfo(userInfo);
                    OperateProvider.getInstance().getUserProvider().notifyAccountChange();
                    registering = register;
                    currentAccount = token;
                    currentUserInfo = userInfo;
                    checkAntiAddiction(progressDialog);
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * The token argument identifies the platform login whose game accounts are listed.
     */
    public final void loadAccounts(String token, AlListener<AccountsModel> listener) {

        model.fetchGameAccounts(token, listener);
    }

    /**
     * Creates a game account, then reloads the list whatever the creation result was, so both
     * outcomes are known before choosing a message.
     */
    public void addAccount(final BaseAccountsSelectorDialog dialog, final String userName) {
        final ProgressDialog progressDialog = ProgressDialog.show(dialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        progressDialog.show();
        model.createGameAccount(userName, new AlListener<CreateAccountModel>() {
            @Override
            public void onFinished(AlResult<CreateAccountModel> result1) {
                loadAccounts(userName, new AlListener<AccountsModel>() {
                    @Override
                    public void onFinished(AlResult<AccountsModel> result2) {
                        // The list is reordered and create_account is reported only when both
                        // requests succeeded; a JSON failure skips the report silently.
                        if (result1.success() && result2.success()) {
                            dialog.reorderAccounts(result1.data().getAccount(), result2.data());
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("ACCOUNT", result1.data().getAccount());
                                jsonObject.put("UID", SdkSerialize.deserialize(LoginEntity.class).getUid());
                                jsonObject.put("referrer", Res.getString(Res.string("thee_ope_event_id_login_account_select_dialog")));
                                EventReport.reportEvent("create_account", jsonObject.toString());
                            } catch (JSONException e) {

                            }
                        }
                        // Toast choice, for example: creation succeeded but the reload failed, so
                        // the reload's message is shown; if creation failed, its message wins
                        // whatever the reload did.
                        if (result1.success() && result2.success()) {
                            ActivityExt.toast(Res.string("thee_ope_account_add_success"));
                        } else if (result1.success()) {
                            ActivityExt.toast(result2.message());
                        } else {
                            ActivityExt.toast(result1.message());
                        }
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }


    /**
     * Final step after the anti-addiction check. It closes the login, sync and selector dialogs,
     * then picks the first account marked default.
     */
    public void loginWithSavedAccount(final ProgressDialog progressDialog) {
        loadAccounts(currentAccount, new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (result.success()) {
                    Activity activity = OperateProvider.getInstance().getActivity();
                    BaseLoginDialog.sendCloseBroadcast(activity);
                    SyncDialog.sendCloseBroadcast(activity);
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);

                    String defAccount = "";
                    String defNick = "";
                    boolean hasDef = false;
                    for (AccountsModel.AccountEntity accountEntity : result.data()) {
                        if (accountEntity.isDefault()) {
                            defAccount = accountEntity.getAccount();
                            defNick = accountEntity.getNick();
                            hasDef = true;
                            break;
                        }
                    }
                    // For accounts [A, B(default)], showDefaultAccount true shows the banner for
                    // B. With that setting off and registering true, A is logged in, because
                    // get(0) takes the first entry; otherwise the selector opens.
                    if (hasDef && OperateProvider.getInstance().getConfigModel().accountConfig.showDefaultAccount) {
                        showDefaultAccountBubble(result, defAccount, defNick);
                    } else if (registering) {
                        loginAccount(currentAccount, result.data().get(0).getAccount());
                    } else {
                        BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                        EventId.EventAttribute.referrer = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                        new AccountSelectorDialog(activity, currentAccount, currentUserInfo, result.data(), listener).show();
                    }
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                }
                // Runs after every branch, success or failure, provided the dialog is still
                // showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows a top banner with a progress ring, a round avatar and the default account's nickname,
     * then immediately authenticates that account. The switch icon lets the user open the
     * account-change dialog instead. currentUserInfo is read for the avatar, so user info must
     * already be loaded.
     */
    public final void showDefaultAccountBubble(final AlResult<AccountsModel> result, String defAccount, String defNick) {
        View banner = AlContext.inflate(Res.layout("thee_ope_account_default_bubble"));
        final ImageView ivPCB = (ImageView) banner.findViewById(Res.id("thee_ope_account_default_iv_pcb"));
        CircleProgressController.apply(ivPCB, Res.getColor(Res.color("thee_color_progress")), 2);
        NetworkImageView niv = (NetworkImageView) banner.findViewById(Res.id("thee_ope_account_default_bubble"));
        NetworkImageLoader.newInstance(3)
                .url(currentUserInfo.getAvatar())
                .extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .errorImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .transformer((BitmapDrawable input) -> {
                    Bitmap bmpIn = input.getBitmap();
                    RoundedBitmapDrawable output = RoundedBitmapDrawableFactory.create(Res.resource(), bmpIn);
                    // A radius equal to the full width is at least half of every side of a square
                    // image, so the corners meet and the avatar draws as a circle, e.g. 96 px wide
                    // gives radius 96 against 48 needed.
                    output.setCornerRadius(bmpIn.getWidth());
                    output.setAntiAlias(true);
                    output.setDither(true);
                    return output;
                })
                .into(niv);
        TextView tvAccount = (TextView) banner.findViewById(Res.id("thee_ope_account_default_tv_account"));
        tvAccount.setText(defNick);
        ImageView iv = (ImageView) banner.findViewById(Res.id("thee_ope_account_default_iv_switch"));
        // The banner stays up until authDefaultAccount or the switch click dismisses it.
        final BannerNotification bannerNotification = BannerNotification.builder()
                .setContentView(banner)
                .setWidth(Res.getDimen(Res.dimen("thee_ope_banner_default_account_width")))
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                .setAnimation(android.R.style.Animation_Toast)
                .setDuration(0L);
        bannerNotification.show(OperateProvider.getInstance().getActivity());
        EventReport.reportExposure("account_streamer_exsopure");
        iv.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                boolean isLogin = TheeOperate.isLogin();
                // A click is refused with a toast unless TheeOperate reports a logged-in state.
                if (!isLogin) {
                    ActivityExt.toast(Res.string("thee_ope_user_invalid"));
                    return;
                }
                // The shared static event attributes are set before reportClick, which takes no
                // arguments of its own.
                EventId.EventAttribute.eventId = Res.getString(Res.string("thee_ope_event_id_login_account_select"));
                EventId.EventAttribute.referrer = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                EventId.EventAttribute.referrerStatus = Res.getString(Res.string("thee_ope_event_id_login_account_switch"));
                EventReport.reportClick();
                bannerNotification.dismiss();
                // The list is reloaded on click, so the change dialog shows current accounts
                // rather than the list the banner was built from.
                loadAccounts(currentAccount, new AlListener<AccountsModel>() {
                    @Override
                    public void onFinished(AlResult<AccountsModel> result) {
                        if (result.success()) {
                            getAccountChangeDialog(result.data()).show();
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
            }
        });
        EventId.EventAttribute.referrer = Res.getString(Res.string("thee_ope_event_id_login_account_default_account"));
        authDefaultAccount(currentAccount, defAccount, bannerNotification, ivPCB, result.data());
    }

    /**
     * On success it stores the game user info and reports OK, swaps the progress ring for a check
     * icon and keeps the banner for 3000 ms. On failure the banner closes at once and the account
     * selector opens with the list that was already loaded.
     */
    public final void authDefaultAccount(String token, final String defaultAccount, final BannerNotification bannerNotification, final ImageView ivPCB, final AccountsModel accountsModel) {
        model.fetchGameUserInfo(token, defaultAccount, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    UserInfoEntity userInfo = result.data();
                    OperateProvider.getInstance().getUserProvider().setUserInfo(userInfo);
                    listener.onFinished(AlResult.OK);
                    ivPCB.setImageResource(Res.drawable("thee_ope_account_agreement_ic_select"));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked for null because the banner is supplied by the caller.
                            if (null != bannerNotification) {
                                bannerNotification.dismiss();
                            }
                        }
                    }, 3000L);

                } else {
                    if (null != bannerNotification) {
                        bannerNotification.dismiss();
                    }
                    Activity activity = OperateProvider.getInstance().getActivity();
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                    EventId.EventAttribute.referrer = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                    ActivityExt.toast(Res.string("thee_ope_account_selector_default_auth_failure"));
                    new AccountSelectorDialog(activity, currentAccount, currentUserInfo, accountsModel, listener).show();
                }
            }
        });
    }

    /**
     * Logs into one game account with no progress dialog and no selector fallback; a failure goes
     * to the listener with code 3.
     */
    public final void loginAccount(String token, String openId) {
        model.fetchGameUserInfo(token, openId, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    UserInfoEntity userInfo = result.data();
                    OperateProvider.getInstance().getUserProvider().setUserInfo(userInfo);
                    listener.onFinished(AlResult.OK);
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                }
            }
        });
    }

    /**
     * Used from the selector: success closes the selector dialogs and reports OK, while a failure
     * only shows a toast and leaves the selector open for another choice.
     */
    public void selectAccount(final Activity activity, String token, String openId) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progressDialog.show();
        model.fetchGameUserInfo(token, openId, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                    UserInfoEntity userInfo = result.data();
                    OperateProvider.getInstance().getUserProvider().setUserInfo(userInfo);
                    listener.onFinished(AlResult.OK);
                } else if (TextUtils.isEmpty(result.message())) {
                    ActivityExt.toast(Res.string("thee_ope_account_selector_item_disable_click_tips"));
                } else {
                    ActivityExt.toast(result.message());
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds the change dialog from the user provider's stored login entity and platform info
     * rather than from this presenter's fields, so handleLoginEntity must already have run. Its
     * callback saves whatever user info the provider holds, whatever the result.
     */
    public final AccountChangeDialog getAccountChangeDialog(AccountsModel accountsModel) {
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        PlatformUserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        return new AccountChangeDialog(OperateProvider.getInstance().getActivity(),
                loginEntity.getToken(),
                userInfo,
                accountsModel,
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        ApiAccount.saveUserInfo(OperateProvider.getInstance().getUserProvider().getUserInfo());
                    }
                });
    }

    /**
     * Returns at once if TheeOperate already reports a login. Otherwise it runs the same account
     * choice as loginWithSavedAccount, without a progress dialog, and a failure also clears the
     * user provider.
     */
    public void checkAccountLogin() {
        boolean isLogin = TheeOperate.isLogin();
        if (isLogin) {
            return;
        }
        loadAccounts(currentAccount, new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (result.success()) {
                    Activity activity = OperateProvider.getInstance().getActivity();
                    BaseLoginDialog.sendCloseBroadcast(activity);
                    SyncDialog.sendCloseBroadcast(activity);
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);

                    String defAccount = "";
                    String defNick = "";
                    boolean hasDef = false;
                    for (AccountsModel.AccountEntity accountEntity : result.data()) {
                        if (accountEntity.isDefault()) {
                            defAccount = accountEntity.getAccount();
                            defNick = accountEntity.getNick();
                            hasDef = true;
                            break;
                        }
                    }
                    if (hasDef && OperateProvider.getInstance().getConfigModel().accountConfig.showDefaultAccount) {
                        showDefaultAccountBubble(result, defAccount, defNick);
                    } else if (registering) {
                        loginAccount(currentAccount, result.data().get(0).getAccount());
                    } else {
                        BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                        EventId.EventAttribute.referrer = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                        new AccountSelectorDialog(activity, currentAccount, currentUserInfo, result.data(), listener).show();
                    }
                } else {

                    OperateProvider.getInstance().getUserProvider().clear();
                    listener.onFinished(new AlResult<>(3, false, result.message()));
                }
            }
        });
    }

    /**
     * Passes its arguments unchanged to model.resetPassword; the raw Response goes to the caller's
     * listener, not to the presenter's listener.
     */
    public void requestTokenLogin(String appId, String openId, String token, AlListener<Response> listener) {
        model.resetPassword(appId, openId, token, listener);
    }

    /**
     * Passes its arguments unchanged to model.verifyMobileCode.
     */
    public void requestAccountBind(String appId, String phone, String code, String openId, AlListener<Response> listener) {
        model.verifyMobileCode(appId, phone, code, openId, listener);
    }

    /**
     * Passes its arguments unchanged to model.updateDefaultAccount.
     */
    public void requestVerifyCode(String appId, String openId, boolean isDefault, AlListener<Response> listener) {
        model.updateDefaultAccount(appId, openId, isDefault, listener);
    }

    /**
     * Informs the floating-button controller of an account-switch source, then asks AntiPresenter
     * for the player's status. Branch order matters: a forbidden status stops the flow before
     * adult status is checked. When no branch matches, the callback does nothing further.
     */
    public void checkAntiAddiction(ProgressDialog progressDialog) {
        OperateProvider.getInstance().getFabController().onShowSourceShown(FabController.ShowSource.ACCOUNT_SWITCH);
        final AntiPresenter presenter = OperateProvider.getInstance().getAntiPresenter();
        presenter.start4(result -> {
            if (AgaStatus.isForbidden(result)) {
                ActivityExt.toast(result.message());
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if (AgaStatus.isRestricted(result) && !presenter.isLogin()) {
                loginWithSavedAccount(progressDialog);
            } else if (AdultStatusProvider.isAdult()) {
                loginWithSavedAccount(progressDialog);
            } else if (presenter.isLogin()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        });
    }

}
