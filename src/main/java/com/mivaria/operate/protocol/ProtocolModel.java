package com.mivaria.operate.protocol;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.PublicSetting;

import org.json.JSONObject;

/**
 * Fetches agreement popups from the label service and decides whether they must be shown.
 */
public class ProtocolModel {
    public static final int ALREADY_AGREED_CODE = 10000;
    public static final String singleLabelUrl = ApiProvider.baseUrl + "label-single";

    public static void checkInitProtocol(Activity activity, AlListener<Void> finishListener) {
        // A stored agreement skips the request entirely.
        if (ProtocolTrace.isAgreed()) {
            finishListener.onFinished(AlResult.OK);
            return;
        }
        ChainedMap params = OperateProvider.getInstance().getParams();
        params.put("key", "sdk_popup_init_protocol_passed");
        // The init popup is asked from the v1.0 path by swapping "v2.0" in the base URL; if the
        // URL has no "v2.0" it is used unchanged.
        Request.post().api(singleLabelUrl.replace("v2.0", "v1.0")).body(params)
                .execute(AgreementEntity.class, result -> {
                    if (result.success()) {
                        AgreementEntity agreement = result.data();
                        // A response with no title, content or read text counts as nothing to
                        // agree to.
                        if (TextUtils.isEmpty(agreement.title) && TextUtils.isEmpty(agreement.content) && TextUtils.isEmpty(agreement.readText)) {
                            finishListener.onFinished(AlResult.OK);
                            return;
                        }
                        if (agreement.skipProtocol) {
                            finishListener.onFinished(AlResult.OK);
                            return;
                        }
                        // clickUrl from the response serves as the event tag for the policy click
                        // report.
                        new ProtocolDialog(activity, agreement, agreement.clickUrl, dialogResult -> {
                            if (dialogResult.success()) {
                                ProtocolTrace.markAgreed();
                                finishListener.onFinished(AlResult.OK);
                            } else {
                                finishListener.onFinished(dialogResult);
                            }
                        }).show();
                    } else if (result.code() == ALREADY_AGREED_CODE) {
                        OperateProvider.getInstance().setPaused(true);
                        finishListener.onFinished(AlResult.OK);
                    } else if (result.isNetworkError()) {
                        // Only network errors offer a retry; other failures end with code 3 and
                        // the server message.
                        showNetworkRetry(activity, finishListener);
                    } else {
                        finishListener.onFinished(new AlResult<>(3, false, result.message()));
                    }
                });
    }

    /**
     * Shared across calls, so the 5-second retry limit applies to every retry dialog.
     */
    public static long lastRetryTime;

    public static void showNetworkRetry(Activity activity, AlListener<Void> finishListener) {
        AbsDialog.Builder dialogBuilder = new AbsDialog.Builder();
        dialogBuilder.positiveButton(Res.string("thee_ope_retry"), (dialog, which) -> {
            if (AlChecker.isNetworkValid()) {
                long nowTime = System.currentTimeMillis();
                // Retries less than 5000 ms after the last accepted one are refused with a toast
                // and the dialog stays open.
                if ((nowTime - lastRetryTime) > 5000) {
                    dialog.dismiss();
                    lastRetryTime = nowTime;
                    checkInitProtocol(activity, finishListener);
                } else {
                    ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
                }
            } else {
                ActivityExt.toast(Res.string("thee_network_error_normal"));
            }
        });
        dialogBuilder.negativeButton(Res.string("thee_ope_quit_game"), (dialog, which) -> {
            // Quit reports code 5 without dismissing the dialog here.
            finishListener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_quit_game")));
        });
        new NetworkErrorDialog(activity, dialogBuilder).show();
    }

    public static void checkLoginProtocol(Activity activity, AlListener<Void> finishListener) {
        // When already agreed, preInitDll runs and the upgrade check decides the result.
        if (ProtocolTrace.isAgreed()) {
            OperateProvider.getInstance().preInitDll();
            ProtocolUpgradeModel.checkUpgrade(finishListener);
            return;
        }
        ChainedMap params = OperateProvider.getInstance().getParams();
        params.put("key", "sdk_popup_login_protocol");
        Request.post().api(singleLabelUrl).body(params).execute(AgreementEntity.class, result -> {
            if (result.success()) {
                AgreementEntity agreement = result.data();
                // An empty agreement still needs preInitDll before success; the shown dialog path
                // does not call it.
                if (TextUtils.isEmpty(agreement.title) && TextUtils.isEmpty(agreement.content) && TextUtils.isEmpty(agreement.readText)) {
                    OperateProvider.getInstance().preInitDll();
                    finishListener.onFinished(AlResult.OK);
                    return;
                }
                new ProtocolDialog(activity, agreement, OperateProvider.getInstance().getConfigModel().protocolConfig.eventTag, dialogResult -> {
                    if (dialogResult.success()) {
                        ProtocolTrace.markAgreed();
                        finishListener.onFinished(AlResult.OK);
                    } else {
                        finishListener.onFinished(dialogResult);
                    }
                }).show();
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
            }
        });
    }

    public static class AgreementEntity implements ResponseModel {
        static final String ACTION_CANCEL = "cancel";
        static final String ACTION_OK = "ok";
        static final String ACTION_QUIT_GAME = "kill_process";
        public String title;
        public String content;
        public String readText;
        public String okButtonName;
        public String okButtonFunc;
        public String cancelButtonName;
        public String cancelButtonFunc;
        public boolean skipProtocol;
        public String clickUrl;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Success requires code 0 and a non-empty "result".
            return new JSONLint()
                    .same(0, "code")
                    .notEmpty("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
            readText = json.optString("read");
            clickUrl = json.optString("click_url");
            JSONObject okButton = json.optJSONObject("btn_ok");
            // A missing button object leaves name and func null; ProtocolDialog then treats a null
            // name as no button.
            okButtonName = okButton == null ? null : okButton.optString("name");
            okButtonFunc = okButton == null ? null : okButton.optString("func");
            JSONObject cancelButton = json.optJSONObject("btn_cancel");
            cancelButtonName = cancelButton == null ? null : cancelButton.optString("name");
            cancelButtonFunc = cancelButton == null ? null : cancelButton.optString("func");

            // device_eigen is a comma-separated list of substrings matched against the device
            // model joined with the "sdk_simulate_cloud" setting.
            String deviceEigen = json.optString("device_eigen", "");
            // 设备型号命中任一特征时跳过协议弹窗
            if (!TextUtils.isEmpty(deviceEigen)) {
                String PS = PublicSetting.get("sdk_simulate_cloud", "");
                String deviceName = Device.Model + PS;
                // An empty item from a doubled or trailing comma matches every device, since
                // contains("") is true.
                String[] split = deviceEigen.split(",");
                for (String s : split) {
                    if (deviceName.contains(s)) {
                        skipProtocol = true;
                        break;
                    }
                }
            }
        }
    }
}
