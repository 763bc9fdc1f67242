/*
 * Starts the vending app's OAuth activity with the game id and a trace path under request code
 * 520, then reads the result. On RESULT_OK with data it stores the device ids and logs in with the
 * returned uid and token. On cancel it closes the screen, and any other result is reported as a
 * parse failure. The login listener sends success to Login and turns failure into a report and a
 * toast.
 */
package com.mivaria.operate.account.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

class AppLoginHandler {

    public AppLoginHandler() {}

    /**
     * 启动游戏应用市场进行授权
     */
    public void startVendingAppOauth(Fragment fragment, String action) {
        Intent intent = new Intent(action);
        // A non-empty target package restricts the intent to that app; otherwise the system
        // resolves the implicit action.
        String target = PlatformHelper.getTargetPackage();
        if (!TextUtils.isEmpty(target)) {
            intent.setPackage(target);
        }
        intent.putExtra("game_key", TheeOperate.getOptions().getGameId());
        String from = new FromPathBuilder()
                .append(Res.getString(Res.string("thee_ope_vending_app_from_login")))
                .build();
        intent.putExtra("intent_external_trace", from);

        Activity activity = fragment.getActivity();
        AlLog.v("Use Intent, %s", Misc.toJSONObject(intent));
        if (AlChecker.isActivityValid(activity)) {
            try {
                // Request code 520 must match the check in handleOauthResult.
                fragment.startActivityForResult(intent, 520);
                AlContext.Options options = AlContext.options();
                // The transition override runs after the activity starts so it applies to that
                // launch.
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            } catch (Exception e) {
                // Launch failures, for example when no app handles the action, are caught and
                // reported with the intent and activity name.
                e.printStackTrace();
                new OpeExpReport()
                        .name("operate.action.launch_vending")
                        .intent(intent)
                        .error(e)
                        .activityName(activity.getClass().getSimpleName())
                        .report();
            }
        } else {
            AlLog.v("Use App Intent, startVendingAppOauth activity invalid");
        }
    }

    /**
     * 处理游戏应用市场授权后的回调数据
     */
    public void handleOauthResult(Activity activity, ProgressDialog progressDialog, int requestCode,
                                  int resultCode, Intent data) {
        AlLog.v("After App Oauth: requestCode: %s, resultCode: %s", requestCode, resultCode);
        if (data != null) {
            AlLog.v("Receive Intent: %s", Misc.toJSONObject(data));
        }
        final int vendingRequestCode = 520;
        if (requestCode != vendingRequestCode) {
            return;
        }
        // RESULT_OK with null data does not match RESULT_CANCELED either, so it lands in the final
        // branch and is reported with code -1 and stage parse.
        if (resultCode == Activity.RESULT_OK && data != null) {

            // Device data is stored before login so it is already set when the token login runs.
            OperateProvider.getInstance().setDeviceData(data.getStringExtra("ids"));
            loginWithToken(activity, progressDialog,
                    data.getStringExtra("uid"),
                    data.getStringExtra("token"));

            // The activity finishes right after the login starts; the progress dialog has been
            // handed to the presenter.
            activity.finish();

        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            activity.finish();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            new OpeExpReport()
                    .name("login.auth.refresh_token")
                    .intent(data)
                    .code(resultCode)
                    .extra("vending_app_version", App.vendingAppVersionName())
                    .extra("stage", "parse")
                    .report();
            activity.finish();
        }
    }

    public final void loginWithToken(Activity activity, ProgressDialog progressDialog, String uid, String token) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        //登录结果回调
        presenter.setListener(result -> {
            if (result.success()) {
                // The login type is set to quick before Login is notified, so the result arrives
                // with that type already recorded.
                presenter.setLoginType("quick");
                Login.getInstance().onLoginResult(result);
            } else {
                reportRefreshError(activity, result);
                ActivityExt.toast(result.message());
            }
        });
        //设置用户 id 以及 token 认证
        presenter.loginWithApp(progressDialog, uid, token);
    }

    /**
     * Stage refresh separates token login failures from the parse stage used for bad OAuth
     * results.
     */
    public final void reportRefreshError(Activity activity, AlResult<Void> result) {
        new OpeExpReport()
                .name("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .extra("vending_app_version", App.vendingAppVersionName())
                .extra("stage", "refresh")
                .report();
    }

}
