/*
 * Prepares and fires an Intent with ROUTE_ACTION whose "data" extra is JSON naming a "router" and
 * optional "params", along with a trace path from ImplFromPathBuilder. Callers chain a path setter
 * and an intent setter, then call start(). On the UI thread, start() either hands off to
 * VendingAppDownload or fetches a client code. applyExtrasAndStart then adds sdk_back_info,
 * user_info and identity extras, and startIntent launches the activity. sendRouteWithTrace is a
 * static shortcut that builds and starts a route Intent straight from the game activity, skipping
 * the install check and the user extras.
 */
package com.mivaria.operate.impl.vending.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplPlatformCodeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLDevice;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class ImplVendingAppAction {

    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";
    /**
     * Trace string, sent as the "intent_external_trace" extra. It stays null if no path setter was
     * called.
     */
    public String path;
    /**
     * Stays null until an intent setter runs, and start() treats null as a reason to download.
     */
    public Intent intent;

    public ImplVendingAppAction setPathByRes(int id) {
        // Produces "sdk<prefix>-<resource string>".
        this.path = new ImplFromPathBuilder().appendSegment(DLLRes.getString(id)).build();
        return this;
    }

    public ImplVendingAppAction setPostDetail(int post_id) {
        this.intent = buildPostDetailIntent(post_id);
        return this;
    }

    /**
     * Produces data {"router":"post/detail","params":{"id":post_id}}, and any JSONException is
     * rethrown unchecked.
     */
    public Intent buildPostDetailIntent(int post_id) {
        Intent intent = new Intent(ROUTE_ACTION);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", post_id);
            router.put("router", "post/detail");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return intent;
    }

    public ImplVendingAppAction setDoubleOpeningIntent() {
        this.intent = new Intent(ROUTE_ACTION);
        // Here game_pkg and from_type sit at the top level of data, not under "params".
        this.intent.putExtra("data", new DLLJson().put("router", (Object) "double/opening").put("game_pkg", (Object) App.packageName()).put("from_type", 1).toString());
        return this;
    }

    public ImplVendingAppAction setMultiAppStartIntent() {
        this.intent = new Intent(ROUTE_ACTION);
        try {
            this.intent.putExtra("data", new DLLJson().put("router", (Object) "multi_app_start").put("params", new JSONObject().put("package", App.packageName())).toString());
        } catch (Throwable e) {
            AlLog.e(e, "VendingAppAction exception: %s", e.getMessage());
        }
        return this;
    }

    public ImplVendingAppAction setGameDetailIntent() {
        this.intent = new Intent(ROUTE_ACTION);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", ImplOpeProvider.getInstance().getDeviceModel().gameKey);
            router.put("router", "game/detail");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", router.toString());
        return this;
    }

    public ImplVendingAppAction setPath(String path) {
        this.path = new ImplFromPathBuilder().appendSegment(path).build();
        return this;
    }

    public ImplVendingAppAction setPathWithArgs(int id, String name, String value) {
        this.path = new ImplFromPathBuilder().appendParam(DLLRes.getString(id), name, value).build();
        return this;
    }

    public ImplVendingAppAction setYhqCenterIntent() {
        this.intent = new Intent(ROUTE_ACTION);
        this.intent.putExtra("data", new DLLJson().put("router", (Object) "yhq/center").toString());
        return this;
    }

    public void start(Activity activity, boolean autoDownload) {
        activity.runOnUiThread(() -> {
            // This is true only for an installed app whose version is not above the baseline while
            // autoDownload is set. When the app is missing, the intent-support check decides
            // instead.
            boolean needDownload = autoDownload && AlChecker.isVendingAppInstalled() && !VendingAppChecker.isVendingVersionAboveBaseline();
            if (intent == null || !AlChecker.isIntentSupported(intent) || needDownload) {
                // On a device with client info, an outdated app gets an update toast and no
                // download.
                if (needDownload && ImplOpeProvider.getInstance().getDeviceModel().hasClientInfo()) {
                    DLLToast.show(Res.string("thee_ope_recall_update_version"));
                    return;
                }
                new VendingAppDownload().startDownload(activity, needDownload);
            } else {
                try {
                    // The fetched result's data becomes the a_code passed into
                    // applyExtrasAndStart.
                    ImplPlatformCodeProvider.fetchClientCode(result -> applyExtrasAndStart(activity, result.data()));
                } catch (Throwable e) {
                    // This catch only covers exceptions thrown synchronously by fetchClientCode,
                    // not ones raised later inside the callback.
                    AlLog.e(e, " exception: %s", e.getMessage());
                    DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error"));
                }
            }
        });
    }

    public ImplVendingAppAction setHomeIntent() {
        this.intent = new Intent(ROUTE_ACTION);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("tab_keys", "main-indexRecommend");
            params.put("big_r_game_id", ImplOpeProvider.getInstance().getDeviceModel().gameKey);
            params.put("big_r_style_index", 3);
            router.put("router", "home");
            router.put("params", params);
        } catch (Throwable e) {
            AlLog.e(e, "VendingAppAction exception: %s", e.getMessage());
        }
        this.intent.putExtra("data", router.toString());
        return this;
    }

    public static void installMultiApp(String path) {
        // On an emulator the launch is skipped, and the toast is picked by whether the first
        // supported ABI contains "_64".
        if (DLLDevice.isEmulator()) {
            if (Build.SUPPORTED_ABIS[0].contains("_64")) {
                DLLToast.show(Res.string("thee_ope_impl_vending_app_multi_emulator_no_support_toast"));
            } else {
                DLLToast.show(Res.string("thee_ope_impl_vending_app_multi_no_support_toast"));
            }
        } else {
            Tracker.opt("install_app_success").put("referrer", DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_report")));
            Tracker.opt("download_app_popup_click").put("referrer", DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_report")));
            // The multi-app referrer is set on both tracker events and the shared event attribute
            // before the launch so they report the same value.
            ImplEventId.EventAttribute.referrer = DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_report"));
            new ImplVendingAppAction().setPath(path).setMultiAppStartIntent().start(DLLImplApk.singleton().getProvider().gameActivity(), true);
        }
    }

    public void openGameDetail(String game_id, String game_name) {
        // Integer.valueOf throws on a non-numeric game_id, and that happens before
        // sendRouteWithTrace's try block.
        JSONObject params = new DLLJson().put("id", Integer.valueOf(game_id)).put("auto_download", true).toJSONObject();
        String downType = DLLRes.getString(Res.string("thee_ope_impl_event_download_type_high_speed"), game_id, game_name);
        String traceInfo = DLLRes.getString(Res.string("thee_ope_impl_platform_report_format_string"), game_id, game_name, downType);
        sendRouteWithTrace(params, "game/detail", traceInfo);
    }

    public void openHomeClassify(String classify_index) {
        JSONObject params = new DLLJson().put("tab_keys", (Object) "main-indexClassify").toJSONObject();
        String gameId = ImplOpeProvider.getInstance().getDeviceModel().gameKey;
        String downType = DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general"));
        // The second format slot gets classify_index where openGameDetail puts game_name.
        String traceInfo = DLLRes.getString(Res.string("thee_ope_impl_platform_report_format_string"), gameId, classify_index, downType);
        sendRouteWithTrace(params, "home", traceInfo);
    }

    public static void sendRouteWithTrace(JSONObject params, String router, String traceInfo) {
        try {
            JSONObject routerJson = new JSONObject();
            routerJson.put("router", router);
            routerJson.put("params", params);
            routerJson.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
            Intent intent = new Intent(ROUTE_ACTION);
            intent.putExtra("data", routerJson.toString());
            intent.putExtra("intent_external_trace", traceInfo);
            DLLImplApk.singleton().getProvider().gameActivity().startActivity(intent);
        } catch (Throwable t) {
            // Failures here are only logged, with no toast.
            AlLog.e(t.toString());
        }
    }


    public void applyExtrasAndStart(Activity activity, String a_code) {
        try {
            String data = intent.getStringExtra("data");
            String vendingPkg = VendingAppChecker.pickVendingPackage();
            boolean hasTargetPackage = !TextUtils.isEmpty(vendingPkg);
            // The intent is tied to a package only when pickVendingPackage returns a non-empty
            // name, and otherwise stays implicit.
            if (hasTargetPackage) {
                intent.setPackage(vendingPkg);
            }
            if (!TextUtils.isEmpty(data)) {
                JSONObject originJson = new JSONObject(data);
                originJson.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                // user_info is added only with a target package, a non-empty uid and no user_info
                // already in data, so an existing user_info is kept.
                if (hasTargetPackage && originJson.optJSONObject("user_info") == null && !TextUtils.isEmpty(ImplOpeProvider.getInstance().getUserModel().uid)) {
                    JSONObject user_info = new JSONObject();
                    user_info.put("uid", String.valueOf(ImplOpeProvider.getInstance().getUserModel().uid));
                    user_info.put("a_code", a_code);
                    originJson.put("user_info", user_info);
                }
                // Data is rewritten even without a target package so that sdk_back_info is always
                // attached.
                intent.putExtra("data", originJson.toString());
            }
            intent.putExtra("intent_external_trace", path);

            // Cloud-device extras (flag, device JSON, send time in milliseconds) go only to
            // devices with client info.
            if (ImplOpeProvider.getInstance().getDeviceModel().hasClientInfo()) {
                intent.putExtra("from_cloud", true);
                intent.putExtra("device", ImplOpeProvider.getInstance().getDeviceModel().getDeviceJson());
                intent.putExtra("send_at", System.currentTimeMillis());
            }
            if (hasTargetPackage) {
                intent.putExtra("uid", ImplOpeProvider.getInstance().getUserModel().uid);
                intent.putExtra("user_nick", ImplOpeProvider.getInstance().getUserModel().nick);
                // Phone, auth key and avatar are added only when a platform user model exists.
                if (ImplOpeProvider.getInstance().getPlatformUserModel() != null) {
                    intent.putExtra("show_phone", ImplOpeProvider.getInstance().getPlatformUserModel().getMobile());
                    intent.putExtra("auth_key", ImplOpeProvider.getInstance().getPlatformUserModel().getMobileEncrypt());
                    intent.putExtra("user_icon", ImplOpeProvider.getInstance().getPlatformUserModel().getAvatar());
                }
            }
            startIntent(activity);
        } catch (Throwable t) {
            // A malformed "data" string ends up here too and shows the start-error toast.
            AlLog.e(t, " exception: %s", t.getMessage());
            DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error"));
        }
    }

    /**
     * Launches the prepared intent and applies the start and exit transition animations from
     * AlContext options after startActivity. If the activity is not valid, it only shows a toast
     * and logs.
     */
    public final void startIntent(Activity activity) {
        // only the extra keys are logged, the values carry the auth key
        AlLog.v("Use VendingApp Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras() != null ? intent.getExtras().keySet() : null);
        try {
            if (AlChecker.isActivityValid(activity)) {
                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            } else {
                DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error_activity"));
                AlLog.v("page error, retry later");
            }
        } catch (Throwable t) {
            AlLog.e(t, " exception: %s", t.getMessage());
            DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error"));
        }
    }

}
