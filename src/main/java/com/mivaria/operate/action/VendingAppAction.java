/*
 * Builds an Android Intent whose "data" extra is a JSON object with a "router" name and optional
 * "params", then either launches it or falls back to a download dialog. The route setters each
 * replace the shared intent field and return this for chaining, while the trace setters fill
 * externalTrace. startOrDownload must be called after a route setter. On the UI thread it shows
 * the download dialog when no intent is set or nothing handles it. Otherwise it requests a client
 * code, and fillIntentAndStart adds back info, user info and device extras before launchActivity
 * starts the target.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class VendingAppAction {

    public static final int POST_DETAIL_CODE = 520;

    public static final String ACTION_ROUTE = "com.ssbq.vending.action.ROUTE";

    public static final String ACTION_OAUTH = "com.ssbq.vending.action.OAUTH";

    /**
     * Shared by the route setters and the launch methods; each route setter replaces it, and
     * startOrDownload treats null as "no route chosen" and shows the download dialog instead.
     */
    public Intent intent;

    /**
     * Sent as the intent_external_trace extra; stays null unless a trace setter ran, and the last
     * trace setter called wins.
     */
    public String externalTrace;

    /**
     * For post_id 42 the extra becomes {"router":"post/detail","params":{"id":42}}, with the id as
     * a JSON number; a JSONException leaves whatever was put so far and still sends it.
     */
    public Intent buildPostDetailIntent(int post_id) {
        Intent intent = new Intent(ACTION_ROUTE);
        JSONObject object = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id",post_id);
            object.put("router","post/detail");
            object.put("params",params);
        } catch (JSONException e) {
            //ignore
        }
        intent.putExtra("data",object.toString());
        return intent;
    }


    public VendingAppAction setPostDetailIntent(int post_id){
        intent = buildPostDetailIntent(post_id);
        return this;
    }
    public final OperateProvider operateProvider() {
        return OperateProvider.getInstance();
    }


    public VendingAppAction setGameDetailIntent() {
        intent = new Intent(ACTION_ROUTE);
        JSONObject object = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // The game id is turned into a string, so here params.id is a JSON string, unlike the
            // numeric id of post/detail.
            params.put("id",String.valueOf(operateProvider().getConfigModel().gameId));
            object.put("router","game/detail");
            object.put("params",params);
        } catch (JSONException e) {
            //ignore
        }
        intent.putExtra("data",object.toString());
        return this;
    }

    public VendingAppAction setExternalTrace(String trace) {
        externalTrace = new FromPathBuilder().append(trace).build();
        return this;
    }

    public VendingAppAction setExternalTraceFormatted(int resId, String arg0, String arg1) {
        // The resource string is used as a format pattern with exactly two arguments before it
        // goes through FromPathBuilder.
        externalTrace = new FromPathBuilder().appendFormat(Res.getString(resId), arg0, arg1).build();
        return this;
    }

    public VendingAppAction setExternalTraceRes(int resId) {
        externalTrace = new FromPathBuilder().append(Res.getString(resId)).build();
        return this;
    }

    public VendingAppAction setCouponCenterIntent() {
        intent = new Intent(ACTION_ROUTE);
        // The coupon center route carries no params key at all, only the router name.
        intent.putExtra("data",
                new ChainedJSON().put("router","yhq/center")
                        .toString());
        return this;
    }


    public VendingAppAction setHomeIntent() {
        intent = new Intent(ACTION_ROUTE);
        JSONObject object = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("tab_keys","main-indexRecommend");
            object.put("router","home");
            object.put("params",params);
        } catch (Throwable e) {
            AlLog.e(e,"VendingAppAction exception: %s",e.getMessage());
        }
        intent.putExtra("data",object.toString());
        return this;
    }

    /**
     * 未安装专享板，引导下载，已安装则唤起
     */
    public void startOrDownload(final Activity activity) {
        // Posting to the activity's UI thread lets the dialog and the launch run there whatever
        // thread calls startOrDownload.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Either no route was set or no installed activity accepts the intent, so the
                // non-mandatory download dialog is offered.
                if (intent == null || !AlChecker.isIntentSupported(intent)) {
                    new VendingAppDownload().showDownloadDialog(activity, false);
                } else {
                    try {
                        // The launch happens only in the callback, with result.data() passed on as
                        // the client code that becomes user_info.a_code.
                        ClientCodeReceiver.requestClientCode(result -> fillIntentAndStart(activity, result.data()));
                    } catch (Throwable e) {
                        AlLog.e(e," exception: %s",e.getMessage());
                        ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
                    }
                }
            }
        });
    }

    public void fillIntentAndStart(Activity activity, String code) {
        try {
            String originalData = intent.getStringExtra("data");
            // An empty target package leaves the intent implicit and also skips both the user_info
            // block and the user extras below.
            String targetPackage = PlatformHelper.getTargetPackage();
            if (!TextUtils.isEmpty(targetPackage)) {
                intent.setPackage(targetPackage);
            }
            if (!TextUtils.isEmpty(originalData)) {
                JSONObject data = new JSONObject(originalData);
                // For data {"router":"home",...} a logged-in user with a target package ends up
                // with {...,"sdk_back_info":{"pkg":<own
                // package>},"user_info":{"uid":"123","a_code":<code>}}.
                data.put("sdk_back_info",new JSONObject().put("pkg",App.packageName()));
                // keep a custom user_info if one was given
                if (data.optJSONObject("user_info") == null) {
                    if (ApiMain.isLoggedIn() && !TextUtils.isEmpty(targetPackage)) {
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("uid", String.valueOf(operateProvider().getUserProvider().getLoginEntity().getUid()));
                        userInfo.put("a_code",code);
                        data.put("user_info",userInfo);
                    }
                }
                // The rewritten JSON replaces the original "data" extra; an empty original is left
                // untouched and gets no back info.
                intent.putExtra("data",data.toString());
            }
            // Put even when no trace setter ran, in which case the extra value is null.
            intent.putExtra("intent_external_trace", externalTrace);

            // Device extras, including send_at as the current epoch milliseconds, are added only
            // once the provider reports the device ready.
            if (OperateProvider.getInstance().isDeviceReady()) {
                intent.putExtra("from_cloud",true);
                intent.putExtra("device",OperateProvider.getInstance().getDeviceCode());
                intent.putExtra("send_at",System.currentTimeMillis());
            }
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            LoginEntity loginInfo = userProvider.getLoginEntity();
            PlatformUserInfoEntity platformUserInfo = userProvider.getPlatformUserInfo();

            // A null login entity or platform user info throws here, is caught below and ends in
            // the start-error toast without a launch.
            if (!TextUtils.isEmpty(targetPackage)) {
                intent.putExtra("uid", loginInfo.getUid());
                intent.putExtra("user_nick", platformUserInfo.getNick());
                intent.putExtra("show_phone", platformUserInfo.getMobile());
                intent.putExtra("auth_key", platformUserInfo.getEncryptMobile());
                intent.putExtra("user_icon", platformUserInfo.getAvatar());
            }
            launchActivity(activity);
        } catch (Throwable e) {
            AlLog.e(e," exception: %s",e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
        }
    }


    /**
     * Starts the intent only for an activity that AlChecker accepts, then applies the configured
     * enter and exit animations, which must follow startActivity to take effect.
     */
    public final void launchActivity(Activity activity) {
        AlLog.v("Use VendingApp Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
        try {
            if (AlChecker.isActivityValid(activity)) {
                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            } else {
                ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
                AlLog.v("page error, retry later");
            }
        } catch (Throwable e) {
            AlLog.e(e," exception: %s",e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
            // Launch failures are reported with the intent, the error and the calling activity's
            // simple class name as the page.
            new OpeExpReport().event("operate.action.launch_app")
                    .intent(intent)
                    .error(e)
                    .page(activity.getClass().getSimpleName())
                    .report();
        }
    }


}
