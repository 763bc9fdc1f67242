/*
 * Sends anti-addiction heartbeat requests for the logged-in user, checks the signed JSON reply and
 * turns it into presenter calls: dialogs, bubbles, a warning, check-cycle changes and stopping the
 * foreground task. A login heartbeat from start() sends an empty token and duration 1. Periodic
 * heartbeats reuse the token the server returned and carry the elapsed time from the foreground
 * task. Results go to the current listener, which stays registered across heartbeats until a pass
 * with no dialog open, or an adult status, clears it. An offline device is retried after a delay,
 * and repeated failures lead to the presenter's error dialog.
 */
package com.mivaria.operate.anti;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONObject;

public class AntiModel  {
    public final static String HEARTBEAT_URL = "https://fcm.operate.example/heartbeat";
    /**
     * Counts failures in handleFailure and stops at the health failTimes setting; it is reset only
     * when the health check is off or the user is an adult.
     */
    public int failCount;
    /**
     * Offline attempts in the current chain; any response that is not an offline retry resets it
     * to 0.
     */
    public int retryCount;
    public int riskLevel = -1, actionType = -1;
    /**
     * Bubble held back while a login-time dialog is open; the presenter's resume() shows it later.
     */
    public BubbleEntity bubble;
    public AlListener<AntiEntity> listener;
    public AlListener<Void> finishListener;
    /**
     * Session token from the server; empty until a result carries one, and cleared again by
     * start() and by code 402.
     */
    public String token;
    /**
     * Set by every sendHeartbeat call and reused by offline retries, reHeartbeat and retry, so
     * they keep the login or periodic mode of the request that came before.
     */
    public boolean login;
    /**
     * The presenter's isLogin() returns this flag, and the foreground task does not count time
     * while it is true.
     */
    public boolean dialogShown;
    public final AntiPresenter presenter;

    public AntiModel(AntiPresenter presenter) {
        this.presenter = presenter;
    }

    public void heartbeat(long duration) {
        // Periodic heartbeats always go out as non-login requests, so the stored token is sent and
        // failures stay silent until the fail count reaches its limit.
        sendHeartbeat(false, duration);
    }

    public void reHeartbeat(AlListener<AntiEntity> listener) {
        this.listener = listener;
        // Uses the current login flag and a nominal duration of 1, and replaces the listener so
        // that this caller receives the result.
        sendHeartbeat(login, 1);
    }

    public final boolean retryIfOffline(long duration) {
        // Retries only when there is no network, retries are configured and the user is not an
        // adult; otherwise the chain resets and the response is processed normally.
        if (Device.noAvailableNetwork() && OperateProvider.getInstance().getConfigModel().anti.retryTimes > 0 && !AdultStatusProvider.isAdult()) {
            ++retryCount;
            // With retryTimes 3, offline attempts 1 to 3 schedule another request. The fourth goes
            // to handleFailure with null descriptions, so no error report is sent.
            if (retryCount > OperateProvider.getInstance().getConfigModel().anti.retryTimes) {
                if (!AdultStatusProvider.isAdult()) {
                    handleFailure(null, null, duration);
                }
            } else {
                // retryDelay is in seconds and is converted to milliseconds here; the Handler
                // posts to the Looper of the calling thread.
                new Handler().postDelayed(() -> sendHeartbeat(login, duration), OperateProvider.getInstance().getConfigModel().anti.retryDelay * 1000L);
            }
            return true;
        }
        retryCount = 0;
        return false;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public boolean getLogin() {
        return login;
    }

    public int getActionType() {
        return actionType;
    }

    public final OperateProvider provider() {
        return OperateProvider.getInstance();
    }

    public void clearBubble() {
        bubble = null;
    }

    public final void clearToken() {
        token = "";
    }

    public void start(AlListener<AntiEntity> listener) {
        // An empty token makes handleResult treat the next returned token as the first one, which
        // sends any stored duration before it is used.
        clearToken();
        this.listener = listener;
        sendHeartbeat(true, 1);
    }

    public final void verifySign(JSONObject json, long duration) {
        String sign = json.optString("sign");
        // The signature covers the JSON without its own sign field, so the field is removed before
        // serializing, and handleResult gets the object without it.
        json.remove("sign");

        // The expected value is the MD5 of the serialized JSON followed by the configured secret;
        // a mismatch is handled like a failed request.
        String md5 = Sign.md5(json + provider().getConfigModel().anti.signSecret);
        if (!sign.equals(md5)) {
            handleFailure("fcm.error.sign", "sign is:" + sign + ";signJson is:" + json, duration);
            return;
        }
        handleResult(json);
    }

    public final synchronized void sendHeartbeat(final boolean isLogin, long duration) {
        // The flag is set before sending, so the callback and any retry it schedules use this
        // request's mode.
        login = isLogin;
        LoginEntity entity = provider().getUserProvider().getLoginEntity();
        Request.get()
                .api(PublicSetting.get("sdk_anti_url", HEARTBEAT_URL))
                .params("token", isLogin ? "" : token)
                .params("env", "1")
                .params("channel", OperateProvider.getInstance().getDeviceIdentity())
                .params("runtime", OperateProvider.getInstance().isDeviceReady() ? "7" : "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", entity.getUid())
                .params("duration", String.valueOf(duration))
                .params("version", "2")
                .params("sdk_version", OperateProvider.getVersion())
                .params("ptid", provider().getConfigModel().anti.ptid)
                .params("rich_text_tip", "1")
                .params("device_model", provider().getDeviceModel())
                .params("access_token", entity.getToken())
                .execute(result -> {
                    // While offline, the listener still gets the transport result with an empty
                    // entity.
                    if (retryIfOffline(duration)) {
                        notifyResult(result.code(), result.success(), result.message(), new AntiEntity());
                        return;
                    }
                    Response response = result.data();
                    // A missing response or a body that is not JSON counts as a failure and is
                    // reported under the same name as an exhausted retry chain.
                    if (response == null) {
                        handleFailure("fcm.error.retry.times", null, duration);
                        notifyResult(result.code(), result.success(), result.message(), new AntiEntity());
                        return;
                    }
                    JSONObject json = response.json();
                    if (json == null) {
                        handleFailure("fcm.error.retry.times", null, duration);
                        notifyResult(result.code(), result.success(), result.message(), new AntiEntity());

                        return;
                    }
                    // An unsigned reply is accepted only when the config does not require a
                    // signature.
                    if (TextUtils.isEmpty(json.optString("sign"))) {
                        handleUnsigned(json, duration);
                        return;
                    }
                    verifySign(json, duration);
                });
    }

    /**
     * Shows at most one dialog per result, in a fixed order: AGA, auth, manual check, sync,
     * loading. Other popups stay in otherPopups for button actions, and each branch sets
     * dialogShown so the timer pauses.
     */
    public final void handleDialogs(AntiEntity entity) {
        if (entity.getAgaDialog() != null) {
            dialogShown = true;
            presenter.showAgaDialog(entity.getAgaDialog(), entity.getOtherPopups());
            return;
        }
        if (entity.getAuthDialog() != null) {
            dialogShown = true;
            presenter.showAuthDialog(null, entity.getAuthDialog(), entity.getOtherPopups());
            return;
        }
        if (entity.getManualCheck() != null) {
            dialogShown = true;
            presenter.showManualCheck(entity.getManualCheck(), entity.getOtherPopups());
            return;
        }
        if (entity.getSync() != null) {
            dialogShown = true;
            presenter.showSync(entity.getSync(), entity.getOtherPopups());
            return;
        }
        if (entity.getLoading() != null) {
            dialogShown = true;
            presenter.showLoading(entity.getLoading(), entity.getOtherPopups());
        }
    }

    public final void setFinishListener(AlListener<Void> listener) {
        finishListener = listener;
    }

    public BubbleEntity getBubble() {
        return bubble;
    }

    public boolean getDialogShown() {
        return dialogShown;
    }

    public void setDialogShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    /**
     * Sends time that was stored before a session token existed, with an empty token. The stored
     * duration for uid is reset to 0 when the request completes, whatever its result.
     */
    public final void sendFinalHeartbeat(int time, String uid) {
        LoginEntity entity = provider().getUserProvider().getLoginEntity();
        Request.get()
                .api(PublicSetting.get("sdk_anti_url", HEARTBEAT_URL))
                .params("token", "")
                .params("env", "1")
                .params("runtime", OperateProvider.getInstance().isDeviceReady() ? "7" : "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", entity.getUid())
                .params("duration", String.valueOf(time))
                .params("version", "2")
                .params("sdk_version", OperateProvider.getVersion())
                .params("ptid", provider().getConfigModel().anti.ptid)
                .params("access_token", entity.getToken())
                .execute(AntiEntity.class, result -> AntiSharedPreferences.setDuration(uid, 0));
    }

    /**
     * 处理未签名 不验签
     */
    public final void handleUnsigned(JSONObject json, long duration) {
        if (provider().getConfigModel().anti.signRequired) {
            handleFailure("fcm.error.sign", "sign is empty", duration);
            return;
        }
        handleResult(json);
    }

    //处理防沉迷结果
    public final void handleResult(JSONObject json) {
        AntiEntity entity = new AntiEntity();
        JSONObject result = json.optJSONObject("result");
        String msg = json.optString("message", "success");
        // A missing message reads as success, and a missing code is 3, which no case matches, so
        // only the token, cycle and duration steps run.
        int code = json.optInt("code", 3);

        entity.parse(result);
        riskLevel = entity.getIdcardStatus();
        actionType = entity.getVerifyStatus();

        String uid = provider().getUserProvider().getLoginEntity().getUid();
        String newToken = entity.getToken();
        if (!TextUtils.isEmpty(newToken)) {
            int time = AntiSharedPreferences.getDuration(uid);

            // Stored time is sent only for the first token after it was cleared. For example, 40
            // stored units go out in sendFinalHeartbeat before the new token replaces the empty
            // one.
            if (TextUtils.isEmpty(token) && time > 0) {
                sendFinalHeartbeat(time, uid);
            }
            token = newToken;
        }
        //设置检测周期
        int interval = entity.getInterval();
        // An interval of zero or less keeps the foreground task's current cycle.
        if (interval > 0) {
            presenter.setCheckCycle(interval);
        }

        switch (code) {
            // Code 100 also stops the foreground task, while code 200 only closes the loading
            // dialog.
            case 100:
                presenter.dismissLoadingDialog();
                presenter.dismissAll();
                break;
            case 200:
                presenter.dismissLoadingDialog();
                break;
            case 201:
            case 202:
            case 203:
                handleEntity(entity);
                break;
            case 401:
                // Code 401 sets the flag and shows a warning whose only button quits the game.
                dialogShown = true;
                presenter.showWarning();
                break;
            case 402:
                // Without a token, the next periodic heartbeat is sent without one, and the next
                // returned token sends any stored time first.
                token = "";
                break;
        }
        // Every handled result resets the stored duration for this uid to 0, so counting starts
        // again from here.
        AntiSharedPreferences.setDuration(uid, 0);

        notifyResult(code, true, msg, entity);
        notifyFinished();
    }

    public final void notifyResult(int code, boolean success, String msg, AntiEntity entity) {
        if (listener != null) {
            listener.onFinished(new AlResult<>(code, success, msg, entity));
            // A pass while no dialog is open, or an adult status, ends the subscription; otherwise
            // the same listener also gets later periodic results.
            if ((AgaStatus.isPassed(new AlResult<>(code, success, msg, entity)) && !presenter.isLogin()) || AdultStatusProvider.isAdult()) {
                listener = null;
            }
        }
    }

    public final void handleEntity(AntiEntity entity) {
        handleDialogs(entity);
        // The loading dialog stays open only when the result carries a loading entry.
        if (entity.getLoading() == null) {
            presenter.dismissLoadingDialog();
        }
        // In the login flow, a bubble is not shown over an open dialog; it is kept for the
        // presenter's resume().
        if (dialogShown && login) {
            bubble = entity.getBubble();
            return;
        }
        if (entity.getBubble() != null) {
            presenter.showBubble(entity.getBubble(), entity.getOtherPopups());
        }
    }

    /**
     * 处理防沉迷请求失败，登录时或失败次数达到上限时显示错误弹窗
     */
    public final void handleFailure(String errorDescription, String signDescription, long duration) {
        ConfigModel.Health health = provider().getConfigModel().health;
        if (health.enabled && !AdultStatusProvider.isAdult()) {
            // With failTimes 3, the first two periodic failures are silent, and the third and
            // every later one show the error dialog.
            if (failCount < OperateProvider.getInstance().getConfigModel().health.failTimes) {
                ++failCount;
            }

            // A login request shows the error dialog on its first failure.
            if (!login && failCount != health.failTimes) {
                return;
            }
            dialogShown = true;
            presenter.showErrorDialog(duration);
            reportError(errorDescription, signDescription);
            return;
        }
        failCount = 0;
    }

    public void retry(final DialogInterface dialog, long duration) {
        // A failed status fetch does nothing, so the error dialog stays open.
        Retry.fetchStatus(result -> {
            if (!result.success()) {
                return;
            }

            // With no logged-in uid there is nothing to send, so the dialog only closes.
            if (TextUtils.isEmpty(OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid())) {
                dialog.dismiss();

                return;
            }

            // notifyFinished runs only from handleResult, so the dialog closes only once a reply
            // has been handled.
            setFinishListener(t -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
            });
            sendHeartbeat(login, duration);
        });
    }

    public final void notifyFinished() {
        if (finishListener != null) {
            finishListener.onFinished(AlResult.OK);
            finishListener = null;
        }
    }

    public final void reportError(String errorDescription, String signDescription) {
        // Failures without a description, such as an exhausted offline retry, are not reported.
        if (errorDescription == null) {
            return;
        }
        OpeExpReport report = new OpeExpReport();
        // All login-time failures share one report name; signature details are still attached when
        // the cause was a sign mismatch.
        report.setName(login ? "fcm.error.login" : errorDescription);
        if (errorDescription.equals("fcm.error.sign")) {
            report.put("signDescription", signDescription);
        }
        report.report();
    }
}
