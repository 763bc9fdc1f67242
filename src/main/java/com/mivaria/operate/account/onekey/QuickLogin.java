/*
 * Drives one-key login for an activity. It initializes the non-password login API once, asks
 * whether the device can use it, and if so has hackQuickLogin fetch the phone number. login shows
 * a loading dialog and runs the API's dialog-mode login. On success it hands the returned access
 * token and number to the shared LoginPresenter, whose listener forwards success to Login or
 * reports and toasts a failure. hackQuickLogin is registered with the activity at the start of
 * login and unregistered in the login callback or by release.
 */
package com.mivaria.operate.account.onekey;

import android.app.Activity;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.main.HackQuickLogin;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.data.DataListener;

public class QuickLogin {
    /**
     * Registered against the activity when login starts, and unregistered when the login callback
     * fires or when release is called.
     */
    public final HackQuickLogin hackQuickLogin = new HackQuickLogin();

    public void initAndLogin(Activity activity, final AlListener<Void> onInitFinished, final DataListener<String> onTokenSucceed) {
        // 已初始化则直接检查是否支持，否则先初始化
        boolean isOneKeyLoginEnable = LoginNonPassword.isInitialized();
        if (isOneKeyLoginEnable) {
            checkSupportAndLogin(activity, onInitFinished, onTokenSucceed);
        } else {
            // The init callback calls checkSupportAndLogin whatever code init returns, so the
            // caller learns the outcome only through canSupport's result.
            LoginNonPassword.init(new Options().debug(false)
                    .context(AlContext.appContext()), new Client().channel(OperateProvider.getInstance().getDeviceIdentity())
                    .clientId(OperateProvider.getInstance().getConfigModel().app.clientId), (code, result) -> {
                AlLog.v("QuickLogin init: %s, %s", code, result);
                checkSupportAndLogin(activity, onInitFinished, onTokenSucceed);
            });
        }
    }
    /**
     * 检查一键登录是否支持并且登录一键登录
     */
    public final void checkSupportAndLogin(final Activity activity, final AlListener<Void> onInitFinished, final DataListener<String> onTokenSucceed) {
        LoginNonPassword.canSupport((code, result) -> {
            AlLog.v("QuickLogin canSupport: %s, %s", code, result);
            // onInitFinished is told the canSupport outcome, with success meaning code 0; the
            // phone-number fetch runs only after that and only on code 0.
            onInitFinished.onFinished(new AlResult<Void>((int) code, code == 0, result));
            if (code == 0) {
                hackQuickLogin.fetchPhoneNo(activity, onTokenSucceed);
            }
        });
    }

    public void login(Activity activity) {
        hackQuickLogin.register(activity);
        final ProgressDialog loading = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        loading.show();
        LoginNonPassword.login(activity, (code, result, response) -> {
            AlLog.v("After quick login : %s, %s", code, result);
            // On code 0 the loading dialog is not dismissed here but passed on to
            // loginWithPresenter with the token and number.
            if (code == 0) {
                loginWithPresenter(activity, loading,
                        response.getAccessToken(), response.getNumber(), response.isNumberMasked());
            } else if (result.equals(Res.getString(Res.string("thee_network_error_no_connection")))
                    || result.equals(Res.getString(Res.string("thee_ope_account_one_key_net_work_error")))) {
                    // The two known network-error messages are matched by their localized text and
                    // replaced with one general network toast; any other message is shown as
                    // given.
                    ActivityExt.toast(Res.string("thee_network_error_normal"));
                    loading.dismiss();
            } else {
                ActivityExt.toast(result);
                loading.dismiss();
            }
            // Runs for every outcome and ends the registration made at the start of login.
            hackQuickLogin.unregister(activity);
        }, new LoginUiModel().dialogMode(true));
    }

    public void release(Activity activity) {
        hackQuickLogin.unregister(activity);
    }

    public final void loginWithPresenter(final Activity activity, final ProgressDialog loading,
                                    String accessToken, String number, boolean isNumberMasked) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        // Set on the shared presenter before loginWithQuick starts, so the result of that call
        // arrives here.
        presenter.setListener(result -> {
            if (result.success()) {
                // The login type is tagged only on success, before Login receives the result.
                presenter.setLoginType("onekey");
                Login.getInstance().onLoginResult(result);
            } else {
                // Failures are first reported without any UI under the refresh-token event, then
                // shown to the user as a toast.
                reportRefreshFailure(activity, result);
                ActivityExt.toast(result.message());
            }
        });
        presenter.loginWithQuick(loading, accessToken, number, isNumberMasked);
    }

    /**
     * Sends the failure's code and message with the activity as an exception report; nothing is
     * shown to the user.
     */
    public final void reportRefreshFailure(final Activity activity, final AlResult<Void> result) {
        // 本次一键登录失败 无痕上报
        new OpeExpReport()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .report();
    }
}
