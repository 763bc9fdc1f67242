/*
 * Runs the app-to-app silent login. startVendingLogin launches an external app by intent with the
 * game key and, when device data is ready, cloud device details. onSilentLoginResult reads the
 * returned code, device ids, client and auth code, and handleAuthCode exchanges the auth code
 * through LoginPresenter. Failures go through retryOrFail, which either sends a failure result or
 * falls back to storage login via tryCloudSilentLogin.
 */
package com.mivaria.operate.account.silent;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivaria.operate.account.CloudGameAccountCallback;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;

import org.json.JSONObject;

class AppSilentLoginHandler {
  /**
   * volatile, so the reset in startVendingLogin is visible to whichever thread next calls
   * retryOrFail.
   */
  public volatile boolean inProgress;

  public AppSilentLoginHandler() {}

  public void startVendingLogin(Fragment fragment) {
    inProgress = false;

    final Activity activity = fragment.getActivity();
    OperateProvider provider = OperateProvider.getInstance();

    if (AlChecker.isActivityValid(activity)) {
      try {
        Intent intent = new Intent("com.ssbq.vending.action.ROUTE");
        JSONObject params = new JSONObject();
        JSONObject content = new JSONObject();

        params.put("game_key", String.valueOf(provider.getConfigModel().gameKey));
        content.put("router", "login/silent_auth");
        content.put("params", params);

        intent.putExtra("data", content.toString());

        // The cloud extras are added only when the provider already holds device data.
        if (provider.isDeviceReady()) {
          intent.putExtra("from_cloud", true);
          intent.putExtra("device", provider.getDeviceCode());
          intent.putExtra("send_at", System.currentTimeMillis());
        }

        // With no target package the intent stays implicit, and the system picks which app handles
        // the action.
        final String pkg = PlatformHelper.getTargetPackage();
        if (!TextUtils.isEmpty(pkg)) {
          intent.setPackage(pkg);
        }

        AlLog.e("[CLOUD] use intent, %s", Misc.toJSONObject(intent));

        LogEvent.create().put("requestCode", 520).put("intent", Misc.toJSONObject(intent)).report();
        // The request code 520 must match the check in onSilentLoginResult, or the result is
        // ignored.
        fragment.startActivityForResult(intent, 520);
        // Passing 0 and 0 turns off the activity transition animation.
        activity.overridePendingTransition(0, 0);
      } catch (final Throwable e) {
        // Catching Throwable also covers the failure to start an activity when no app handles the
        // action, so that case falls back through retryOrFail.
        retryOrFail(activity);
        AlLog.e(e, " exception: %s", e.getMessage());
      }
    } else {
      finishWithFailure(activity);
      AlLog.e("[CLOUD] Use App Intent, startVendingAppOauth activity invalid");
    }
  }

  public final void tryCloudSilentLogin(final Activity activity) {
    // Storage login runs only when that feature is enabled and the provider is offline. The
    // activity is finished first; otherwise the attempt ends with a failure result.
    if (OperateProvider.getInstance().getConfigModel().features.storageLoginEnabled &&
        OperateProvider.getInstance().isOffline()) {
      if (AlChecker.isActivityValid(activity)) {
        activity.finish();
      }
      new SilentLoginImpl().loginWithStorage();
    } else {
      finishWithFailure(activity);
    }
  }

  // The fallback login is attempted at most once per vending login request.
  public final synchronized void retryOrFail(final Activity activity) {
    // When device data is ready, the attempt fails at once with no fallback. Otherwise, a call
    // made after inProgress is set sends no result at all.
    if (OperateProvider.getInstance().isDeviceReady()) {
      finishWithFailure(activity);
    } else if(!inProgress){
      inProgress = true;
      tryCloudSilentLogin(activity);
    }
  }

  public final void reportRefreshFailure(Activity activity, AlResult<Void> ar) {
    new OpeExpReport().setSubject("login.auth.refresh_token").setActivity(activity).setCode(ar.code()).setMessage(ar.message()).
      put("vending_app_version", App.vendingAppVersionName()).put("stage", "refresh").report();
  }

  public void onSilentLoginResult(Activity activity, int requestCode, int resultCode, Intent data) {
    JSONObject json = Misc.toJSONObject(data);
    AlLog.e("[CLOUD] after silent login: requestCode: %s, resultCode: %s, intent: %s", requestCode, resultCode, json);
    if(requestCode == 520) {
      // A cancelled result, or one without extras, counts as a failure.
      if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
        // getInt returns 0 when the "code" extra is missing, and that is treated the same as
        // success.
        int code = data.getExtras().getInt("code");
        if(code == 0) {
          OperateProvider.getInstance().setDeviceData(data.getStringExtra("ids"));
        }
        // The client is fed whenever device data is ready, including data stored before this
        // result.
        if(OperateProvider.getInstance().isDeviceReady()) {
          String client = data.getStringExtra("client");
          OperateProvider.getInstance().getCloudProvider().feedClient(client);
        }
        handleAuthCode(activity, code, data.getStringExtra("auth_code"));
        // The activity is finished right after the presenter login starts, so the listener may run
        // later with a finished activity.
        activity.finish();
      } else {
        retryOrFail(activity);
        // The report records the Android resultCode, not the code from the extras.
        new OpeExpReport().setSubject("login.auth.refresh_token").setIntent(data).setCode(resultCode).put("type", "silent").
          put("vending_app_version", App.vendingAppVersionName()).put("stage", "parse").report();
      }
    }
  }

  public final void handleAuthCode(final Activity activity, int code, String authCode) {
    if (code == 0) {

      final LoginPresenter presenter = LoginPresenter.getInstance();
      // The listener is set on the shared presenter, so it replaces any listener set before it.
      presenter.setListener(result -> {
        if (result.success()) {
          Login.getInstance().sendResultMessage(result);
          if(OperateProvider.getInstance().isDeviceReady()) {
            OperateProvider.getInstance().getCloudProvider().notifyLogin();
            CloudGameAccountCallback.notifyLoggedIn();
          }
        } else {
          reportRefreshFailure(activity, result);
          retryOrFail(activity);
        }
      });

      presenter.loginWithSource("1", authCode, "KEY_AUTO_APP_LOGIN_SOURCE");
    } else {
      retryOrFail(activity);
    }
  }

  public final void finishWithFailure(Activity activity) {
    if (AlChecker.isActivityValid(activity)) {
      activity.finish();
    }
    // The failure result is sent even when the activity is no longer valid.
    Login.getInstance().sendResultMessage(AlResult.BAD);
  }
}
