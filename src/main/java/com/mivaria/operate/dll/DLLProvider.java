/*
 * Adapts the host operate layer to the IDLLProvider interface, mostly by forwarding each call to
 * the OperateProvider singleton (activity, params, user provider, fab controller), TheeOperate
 * options, ApiProvider, LayoutParamUtils and EventReport. Screen metrics are computed from the
 * activity that gameActivity() returns at call time. The user center dialog and HTML page are
 * opened by posting to that activity's UI thread. invoke dispatches on a method name and handles
 * only "writeAuthCode", which fetches a client code asynchronously and writes it to a file before
 * reporting through the caller's callback.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.util.Pair;
import android.view.WindowManager;

import com.m.channel.writer.BlockWriter;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.web.GeneralHtmlFragment;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.fab.LayoutParamUtils;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * DLL provider
 */
public class DLLProvider implements IDLLProvider {

    private static final Map<String, Object> valueContainers = new HashMap<>();

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return LayoutParamUtils.createWindowLayoutParams(gameActivity());
    }

    @Override
    public Pair<Integer, Integer> getContentSize() {
        return LayoutParamUtils.getUsableScreenSize(gameActivity());
    }

    @Override
    public boolean compatNotch() {
        return TheeOperate.getOptions().compatNotch();
    }

    @Override
    public boolean isPortrait() {
        return TheeOperate.getOptions().isPortrait();
    }

    @Override
    public String apiUdb(String ticket, String machineCode) {
        return ApiProvider.apiUdb(ticket, machineCode);
    }

    @Override
    public String apiStk() {
        return ApiProvider.apiBase;
    }

    @Override
    public boolean fabDialogShow() {
        return OperateProvider.getInstance().getFabController().isDialogShowing();
    }

    @Override
    public void fabReset(String pendingTcpId) {
        OperateProvider.getInstance().getFabController().setPendingUrl(pendingTcpId);
    }

    @Override
    public HashMap<String, String> devBody() {
        return OperateProvider.getInstance().getParams();
    }

    @Override
    public Activity gameActivity() {
        return OperateProvider.getInstance().getActivity();
    }

    @Override
    public String getToken() {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        return userProvider.getUserInfo().getToken();
    }

    /**
     * Takes the uid as the text before the first '|' of the user token. For example "42|abc" gives
     * "42", a token with no '|' is returned whole, and "|abc" gives an empty string.
     */
    @Override
    public String getUid() {
        String token = getToken();
        // A null or empty token yields null rather than an empty uid.
        if (token == null || token.isEmpty()) {
            return null;
        }
        return token.split("\\|")[0];
    }

    @Override
    public void setAppStateListener(AppStateCallback listener) {
        OperateProvider.getInstance().setAppStateCallback(listener);
    }

    /**
     * The "uid" and "loginToken" keys read the login entity, while "userToken" reads the user
     * info.
     */
    @Override
    public Object valueOf(String key) {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        UserInfoEntity userInfo = userProvider.getUserInfo();
        LoginEntity loginEntity = userProvider.getLoginEntity();
        // Switching on a String throws NullPointerException when key is null.
        switch (key) {
            case "uid":
                return loginEntity.getUid();
            case "loginToken":
                return loginEntity.getToken();
            case "userToken":
                return userInfo.getToken();
            default:
                // Unknown keys get a new placeholder Object rather than null, so the result is
                // never null and no two such results are equal.
                return new Object();
        }
    }

    @Override
    public void showUrl(String webUrl) {
        // Dialogs must be built and shown on the UI thread, so the work is posted to the activity.
        // The activity is fetched again inside run() at the moment the work executes.
        gameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This anonymous subclass reports its own visibility to the fab controller under
                // the USER_CENTER source. That lets the fab react when this dialog opens or
                // closes.
                UserCenterDialog userCenterDialog = new UserCenterDialog(
                        gameActivity(), webUrl) {
                    @Override
                    public void cancel() {
                        super.cancel();
                        OperateProvider.getInstance().getFabController().onShowSourceHidden(
                                FabController.ShowSource.USER_CENTER);
                    }

                    @Override
                    public void show() {
                        super.show();
                        OperateProvider.getInstance().getFabController().onShowSourceShown(
                                FabController.ShowSource.USER_CENTER);
                    }
                };
                userCenterDialog.show();
            }
        });
    }

    @Override
    public Object invoke(final IOperate.Args args) {
        AlLog.v("[DLLProvider %s] invoke method: %s", 588, args);
        switch (args.method()) {
            case "writeAuthCode":
                // optString returns an empty string when "downloadFilePath" is absent.
                final String downloadFilePath = args.args().optString("downloadFilePath");
                // The callback fires later, so invoke has already returned "{}" by the time the
                // result arrives.
                ClientCodeReceiver.requestClientCode(result -> {
                    if (result.success()) {
                        // The code is written only on success. A write failure reports BAD and
                        // returns early, so the callback is never called twice.
                        try {
                            BlockWriter.write(new File(downloadFilePath), result.data());
                        } catch (Throwable throwable) {
                            AlLog.e(throwable.toString());
                            args.callback().onResult(AlResult.BAD);
                            return;
                        }
                    }
                    // On success the caller gets OK rather than the data itself. On failure the
                    // receiver's own result is passed through unchanged.
                    args.callback().onResult(result.success() ? AlResult.OK : result);
                });
                break;
            default:
                AlLog.v("[DLLProvider] method '%s' not support", args.method());
                break;
        }
        // The same "{}" is returned for handled and unsupported methods alike. Real outcomes
        // travel only through the callback.
        return "{}";
    }

    @Override
    public void reportEvent(String type, String extra) {
        EventReport.report(type, extra);
    }

    @Override
    public void openHtmlPage(final JSONObject data) {
        // The fragment is shown from the UI thread, for the same reason as showUrl.
        gameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeneralHtmlFragment.show(gameActivity(), data);
            }
        });
    }
}
