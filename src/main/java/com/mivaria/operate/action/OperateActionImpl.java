/*
 * Turns a server-supplied protocol entry into one concrete step on the UI thread. The entry is an
 * action type with JSON arguments, plus a fallback pair. The step is opening a link, showing a
 * toast, a popup or the user center, starting a download, or building and launching an explicit
 * Intent toward a platform app. dispatchAction is the hub: startProtocol, runProtocol and
 * dispatchByKey feed it, and the Intent path calls it again with the fallback pair when the Intent
 * cannot be handled. State is shared through static fields: protocolModel holds the current entry,
 * lastResult the code of the branch last taken, intentUnsupported whether the last Intent attempt
 * fell through, and clientCode the value fetched just before an Intent is built.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.cloud.CloudCompat;
import com.mivaria.operate.component.web.GeneralHtmlFragment;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.HtmlOrientation;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for operate action.
 */
public class OperateActionImpl {
    /**
     * Compared with the "action" argument. When an Intent cannot be resolved but the named package
     * is available and the action equals this value, prepareAndLaunchIntent starts the app through
     * VendingAppAction instead of running the fallback.
     */
    public static final String actionLaunch = "action.launch";
    /**
     * 模式支持对象，对象中包含需要执行的action，
     */
    public static ProtocolSupportModel protocolModel;
    /**
     * 相关拉起操作的结果记录
     */
    public static int lastResult;
    /**
     * 是否通过intent的方式拉起app失败
     */
    public static boolean intentUnsupported;
    /**
     * Filled by the ClientCodeReceiver callback in the "app"/"box" branch just before
     * prepareAndLaunchIntent, which copies it into user_info as "a_code". It keeps the last
     * received value between calls.
     */
    public static String clientCode;

    /**
     * Runs the stored protocolModel only when its key matches the given key; otherwise it does
     * nothing and returns the preset code. A match runs against the provider's current activity,
     * not one chosen by the caller.
     */
    public static int dispatchByKey(String key, Intent intent) {
        // Preset so that a non-matching key reports this code; a match lets dispatchAction
        // overwrite it.
        lastResult = 37;
        // Accepts null; branches such as outer_link and app/box fill in whatever Intent they
        // receive.
        if (intent == null) intent = new Intent();
        // Read once into a local so the key check and the dispatch use the same model object, even
        // if startProtocol or runProtocol replaces protocolModel meanwhile.
        ProtocolSupportModel model = protocolModel;
        if (model != null && key.equals(model.key)) {
            Activity activity = getProvider().getActivity();
            int result = dispatchAction(activity, intent, model.actionType, model.actionArgs);
            return result;
        }
        return lastResult;
    }

    /**
     * 设置当前自定义action，并执行
     *
     * @param model 执行action相关参数
     */
    public static void startProtocol(final Activity activity, ProtocolSupportModel model) {
        // Stored before the activity check, so the entry stays available to dispatchByKey and to
        // the fallback lookup even when it is not run now.
        protocolModel = model;
        if (!AlChecker.isActivityValid(activity)) return;
        Intent intent = new Intent();
        dispatchAction(activity, intent, protocolModel.actionType, protocolModel.actionArgs);
    }

    /**
     * 设置当前自定义action并执行，返回执行结果
     *
     * @param model 执行action相关参数
     */
    public static int runProtocol(final Activity activity, ProtocolSupportModel model) {
        // Unlike startProtocol there is no validity check here, so activity must be non-null:
        // dispatchAction calls runOnUiThread on it.
        protocolModel = model;
        Intent intent = new Intent();
        return dispatchAction(activity, intent, protocolModel.actionType, protocolModel.actionArgs);
    }

    /**
     * 依据自定义action执行相应跳转动作
     */
    public static int dispatchAction(final Activity activity, final Intent intent, final String actionType, final JSONObject actionArgs) {
        // The switch runs through runOnUiThread. Called on the UI thread it runs at once, so the
        // returned lastResult is the code of the branch taken. Called from another thread it is
        // queued, and the method returns whatever lastResult held before. Any actionType not
        // listed lands in the download branch.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (actionType) {
                    // 使用intent打开外部链接
                    case "outer_link":
                        lastResult = 33;
                        intent.setAction(Intent.ACTION_VIEW);
                        // A missing "url" gives an empty string from optString, which parses to an
                        // empty Uri.
                        intent.setData(android.net.Uri.parse(actionArgs.optString("url")));
                        CloudCompat.openIntent(activity, intent);
                        break;
                    // 其他未匹配的类型均按下载处理
                    case "download":
                    default:
                        lastResult = 34;
                        // Without arguments the default vending-app download UI is shown; with
                        // arguments they name a specific download url.
                        if (actionArgs == null || actionArgs.length() == 0) {
                            new VendingAppDownload().showDownload(activity);
                        } else {
                            handleDownloadUrl(activity, actionArgs);
                        }
                        break;
                    // toast提示消息
                    case "toast":
                        lastResult = 36;
                        // actionArgs must be non-null in this branch; a missing prompt toasts an
                        // empty string.
                        String msg = actionArgs.optString("prompt");
                        ActivityExt.toast(msg);
                        break;
                    // 弹框
                    case "popup":
                        lastResult = 35;
                        // Goes through showDownloadConfirm with no projection, so the positive
                        // button only closes the dialog.
                        showDownloadPrompt(activity, actionArgs);
                        break;
                    // 拉起用户中心
                    case "sdk":
                        // Both report attributes get the same inner-jump label before the user
                        // center opens, so later exit-pop and click reports carry it.
                        EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        // 增加直接E事件上报
                        EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        lastResult = 32;
                        showUserCenter(activity, actionArgs);
                        break;
                    // app内html页面拉起
                    case "inner_link":
                        EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        //增加直接E事件上报
                        EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        lastResult = 32;
                        openInnerLink(activity, actionArgs);
                        break;
                    // 先弹出用户中心，然后针对wrapUrl 在app内页面拉起
                    case "inner_link_sdk":
                        // This branch never assigns lastResult, so the value returned keeps
                        // whatever the previous dispatch left.
                        showUserCenter(activity, actionArgs);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The inner page is opened 100 ms later on the main looper, after the user
                        // center dialog has been shown.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Copies actionArgs by re-parsing its text, so replacing "url"
                                    // with "wrapUrl" leaves the original untouched; showUserCenter
                                    // already read "url" from it. Example: {url:A, wrapUrl:B}
                                    // shows the user center at A, then opens page B.
                                    JSONObject innerArgs = new JSONObject(actionArgs.toString());
                                    innerArgs.put("url", innerArgs.optString("wrapUrl"));
                                    openInnerLink(activity, innerArgs);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 100);
                        break;
                    case "app":
                    case "box":
                        // app and box share this path; box is treated differently only by the
                        // version gate in prepareAndLaunchIntent.
                        EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                        //增加直接E事件上报
                        EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                        // The Intent is built only after the client code arrives, inside the
                        // callback, and whatever result.data() holds becomes clientCode. No
                        // lastResult is set in this branch.
                        ClientCodeReceiver.requestClientCode(new AlListener<String>() {
                            @Override
                            public void onFinished(AlResult<String> result) {
                                clientCode = result.data();
                                prepareAndLaunchIntent(activity, intent, actionArgs, actionType);
                            }
                        });
                        break;
                }
            }
        });
        return lastResult;
    }

    public static void showDownloadPrompt(final Activity activity, final JSONObject actionArgs) {
        showDownloadConfirm(activity, null, actionArgs);
    }

    /**
     * 跳转到app内html页面
     */
    public static void openInnerLink(final Activity activity, final JSONObject actionArgs) {
        if (actionArgs == null) return;
        final String container = actionArgs.optString("container");
        // Only the exact container "general" passes the whole args to GeneralHtmlFragment; any
        // other or missing container opens by title, url and orientation.
        if (!TextUtils.isEmpty(container) && "general".equals(container)) {
            GeneralHtmlFragment.show(activity, actionArgs);
        } else {
            HtmlOrientation.openWithOrientation(activity, actionArgs.optString("title"), actionArgs.optString("url"), actionArgs.optString("orientation"));
        }
    }


    /**
     * Picks one of three routes. When a platform app is installed and the last Intent attempt did
     * not fall through, the url's projection is installed at status 8 and a toast is shown
     * otherwise. A type of "direct" shows the download status at once. Any other case resolves the
     * url first.
     */
    public static void handleDownloadUrl(final Activity activity, final JSONObject actionArgs) {
        String type = actionArgs.optString("type");

        // hasVendorApp(true) queries the package manager on every call.
        if (PlatformHelper.hasVendorApp(true) && !intentUnsupported) {
            UrlProjection projection = WebkitDownloader.getProjection(actionArgs.optString("url"));
            AlLog.e("operate:-- %s", projection.status());
            if (projection.status() == 8) {
                VendingDownloadController.installApk(projection, new DownloadProgress());
            } else {
                ActivityExt.toast(Res.string("thee_download_toast_install_already"));
            }
        } else if (!TextUtils.isEmpty(type) && "direct".equals(type)) {
            VendingDownloadController.showDownloadStatus(activity, WebkitDownloader.getProjection(actionArgs.optString("url")), null);
        } else {//下载地址跳转链接
            final String url = actionArgs.optString("url");
            // A url that already contains ".apk" is taken as final and skips the redirect probe.
            if (url.contains(".apk")) {
                handleDownloadAction(activity, actionArgs);
            } else {
                final ProgressDialog dialog = new ProgressDialog(activity, Res.string("thee_ope_loading"));
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A HEAD request on a worker thread with redirects turned off, so the
                            // first response's Location header can be read instead of followed.
                            HttpURLConnection connection = Method.HEAD.openConnection(Request.head().api(url));
                            connection.setInstanceFollowRedirects(false);
                            String redirectUrl = Method.location(connection);
                            // The redirect is kept only when it contains ".apk". An empty
                            // Location, or one without ".apk", keeps the original url.
                            if (TextUtils.isEmpty(redirectUrl) || !redirectUrl.contains(".apk")) {
                                redirectUrl = url;
                            }
                            // Changes actionArgs in place, so the caller's object also ends up
                            // with the resolved url.
                            actionArgs.put("url", redirectUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Being in finally, the progress dialog is always dismissed and the
                            // download goes on, with the original url if the request or header
                            // read threw.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    handleDownloadAction(activity, actionArgs);
                                }
                            });
                        }
                    }
                }).start();

            }
        }


    }

    /**
     * Chooses by the projection status of the url. When args carry no url, the current
     * VendingAppDownload model's url is used.
     */
    public static void handleDownloadAction(final Activity activity, final JSONObject actionArgs) {
        String downloadUrl = actionArgs.optString("url");
        if (TextUtils.isEmpty(downloadUrl))
            downloadUrl = VendingAppDownload.getCurrentModel().downloadUrl;
        switch (WebkitDownloader.getProjection(downloadUrl).status()) {
            // Status 0 installs only after an Intent attempt has fallen through; otherwise it
            // shows a toast.
            case 0:
                if (intentUnsupported) {
                    VendingDownloadController.installApk(WebkitDownloader.getProjection(downloadUrl), new DownloadProgress());
                } else {
                    ActivityExt.toast(Res.string("thee_download_toast_install_already"));
                }
                break;
            // Statuses 2 and 8 both show the download status UI.
            case 2:
            case 8:
                VendingDownloadController.showDownloadStatus(activity, WebkitDownloader.getProjection(downloadUrl), null);
                break;
            default:
                // The default of vendorPackage makes a missing "package" count as vendorPackage,
                // which leads to the vending dialog; any other package gets the generic confirm
                // dialog.
                if (actionArgs.optString("package", PlatformHelper.vendorPackage).equals(PlatformHelper.vendorPackage)) {
                    showVendingDownloadDialog(activity, WebkitDownloader.getProjection(downloadUrl), actionArgs);
                } else {
                    showDownloadConfirm(activity, WebkitDownloader.getProjection(downloadUrl), actionArgs);
                }
                break;
        }
    }


    /**
     * The positive button starts projection.download() and toasts only when projection is
     * non-null. The prompt is rendered as HTML through Html.fromHtml.
     */
    public static void showDownloadConfirm(final Activity activity, final UrlProjection projection, final JSONObject actionArgs) {
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .cancelable(true)
                .title(actionArgs.optString("title"))
                .negativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (projection != null) {
                            projection.download();
                            ActivityExt.toast(Res.string("thee_download_toast_running"));
                        }
                    }
                }), Html.fromHtml(actionArgs.optString("prompt"))).show();
    }

    /**
     * Closes any open user center first, so only one shows at a time. The subclass tells the fab
     * controller when the USER_CENTER source appears and disappears, and cancel also calls
     * Startup.resume(true).
     */
    public static void showUserCenter(final Activity activity, final JSONObject actionArgs) {
        UserCenterNewHandler.dismissUserCenter(activity);
        new UserCenterDialog(activity, actionArgs.optString("url")) {
            @Override
            public void cancel() {
                super.cancel();
                OperateProvider.getInstance().getFabController().onShowSourceHidden(FabController.ShowSource.USER_CENTER);
                Startup.resume(true);
            }

            @Override
            public void show() {
                super.show();
                OperateProvider.getInstance().getFabController().onShowSourceShown(FabController.ShowSource.USER_CENTER);
            }
        }.show();
    }

    /**
     * Each button sets clickLabel before EventReport.reportUpdateClick, so the report carries the
     * label for that choice. The positive button then shows download status when a projection
     * exists. Here the prompt goes in as plain text, not HTML.
     */
    public static void showVendingDownloadDialog(final Activity activity, final UrlProjection projection, final JSONObject actionArgs) {
        new VendingAppDownloadDialog(activity, new AbsDialog.Builder()
                .title(actionArgs.optString("title"))
                .negativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventId.EventAttribute.clickLabel = Res.getString(Res.string("thee_ope_event_id_update_click_cancel"));
                        EventReport.reportUpdateClick();
                        dialog.dismiss();
                    }
                })
                .positiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EventId.EventAttribute.clickLabel = Res.getString(Res.string("thee_ope_event_id_update_click_immediately"));
                        EventReport.reportUpdateClick();
                        if (projection != null) {
                            VendingDownloadController.showDownloadStatus(activity, projection, null);
                        }
                    }
                }), actionArgs.optString("prompt")).show();
    }

    public static void prepareAndLaunchIntent(final Activity activity, final Intent intent, final JSONObject actionArgs, final String actionType) {
        String action = actionArgs.optString("action");
        String pkgname = actionArgs.optString("package");
        int flags = actionArgs.optInt("flags");
        intent.setAction(action);
        // Picking the package when a target T is found: a pkgname outside vendorPackagePrefix is
        // used as is. A pkgname inside the prefix yields T unless usePackage is true. An empty
        // pkgname yields T. With no target, a non-empty pkgname is used, else no package is set.
        final String target = PlatformHelper.getTargetPackage();
        if (!TextUtils.isEmpty(target)) {
            if (!TextUtils.isEmpty(pkgname) && (!pkgname.contains(PlatformHelper.vendorPackagePrefix) || actionArgs.optBoolean("usePackage"))) {
                intent.setPackage(pkgname);
            } else {
                intent.setPackage(target);
            }
        } else if (!TextUtils.isEmpty(pkgname)) {
            intent.setPackage(pkgname);
        }
        // A zero or missing "flags" keeps the Intent's existing flags; a non-zero value replaces
        // them through setFlags rather than adding to them.
        if (flags != 0) intent.setFlags(flags);
        String uriString = actionArgs.optString("uri_data");
        if (!TextUtils.isEmpty(uriString)) intent.setData(Uri.parse(uriString));
        JSONObject extras = actionArgs.optJSONObject("extra");
        if (extras != null) {
            try {
                // Only when extra holds a "data" object: it gets sdk_back_info with this app's
                // package name. When logged in with an explicit package, it also gets user_info
                // with uid and clientCode. Edits go into the same object, which is put back under
                // "data".
                JSONObject data = extras.optJSONObject("data");
                if (data != null) {
                    data.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                    extras.put("data", data);

                    if (ApiMain.isLoggedIn() && intent.getPackage() != null) {
                        JSONObject user = new JSONObject();
                        user.put("uid", String.valueOf(getProvider().getUserProvider().getLoginEntity().getUid()));
                        user.put("a_code", clientCode);
                        data.put("user_info", user);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each extra key becomes an Intent extra. Integer and Boolean values keep their type;
            // anything else, such as the data object or a Long or Double, is put as its string
            // form.
            Iterator<String> extra_keys = extras.keys();
            while (extra_keys.hasNext()) {
                String key = extra_keys.next();
                if (extras.opt(key) instanceof Integer) {
                    intent.putExtra(key, extras.optInt(key));
                } else if (extras.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extras.optBoolean(key));
                } else {
                    intent.putExtra(key, extras.optString(key));
                }
            }
        }
        // 更新知晓用户属性
        final OperateProvider provider = OperateProvider.getInstance();
        UserProvider userProvider = provider.getUserProvider();
        LoginEntity loginInfo = userProvider.getLoginEntity();
        PlatformUserInfoEntity sdkInfo = userProvider.getPlatformUserInfo();
        // Login and profile extras are added only when the Intent names an explicit package.
        if (intent.getPackage() != null) {
            intent.putExtra("uid", loginInfo.getUid());
            intent.putExtra("user_nick", sdkInfo.getNick());
            intent.putExtra("show_phone", sdkInfo.getMobile());
            intent.putExtra("auth_key", sdkInfo.getEncryptMobile());
            intent.putExtra("user_icon", sdkInfo.getAvatar());
        }
        // if remote device provided......
        if (provider.isDeviceReady()) {
            // Device extras are added only when the provider reports a ready device. from_cloud is
            // then always true, and send_at is the current time in epoch milliseconds.
            intent.putExtra("from_cloud", provider.isDeviceReady());
            intent.putExtra("device", provider.getDeviceCode());
            intent.putExtra("send_at", System.currentTimeMillis());
        }

        LogEvent.log("start use Intent: %s", new Object[]{actionType});
        AlLog.v("[CLOUD] %s, %s", actionType, actionArgs);
        AlLog.e("operate:-- %s %s %s", CloudCompat.canHandleIntent(intent), !"box".equals(actionType), isVendingVersionSupported(actionArgs));
        // Launches when the Intent resolves, unless it is a box action whose args fail
        // isVendingVersionSupported. A resolvable box Intent below the minimum version drops to
        // the next branches.
        if (CloudCompat.canHandleIntent(intent) && !("box".equals(actionType) && !isVendingVersionSupported(actionArgs))) {
            intentUnsupported = false;
            launchIntent(getProvider().getActivity(), intent);
        } else if (CloudCompat.isAppAvailable(pkgname) && actionLaunch.equals(action)) {
            String externalTrace = extras != null ? extras.optString("intent_external_trace", "") : "";
            new VendingAppAction()
                    .setExternalTrace(externalTrace)
                    .setHomeIntent()
                    .startOrDownload(activity);
        } else {
            AlLog.e("intent is not supported");
            intentUnsupported = true;
            // A reference comparison: when the args being handled are the fallback args
            // themselves, the fallback is not run again, so a failing fallback cannot loop.
            // Otherwise the fallback is dispatched with a fresh Intent from protocolModel, which
            // must therefore be set.
            if (actionArgs != protocolModel.fallbackArgs) {
                Intent newIntent = new Intent();
                dispatchAction(activity, newIntent, protocolModel.fallbackType, protocolModel.fallbackArgs);
            }
        }
    }

    /**
     * One protocol entry parsed from a server response. It counts as a success only when the
     * response's code is 200 and its "result" is present and not null.
     */
    public static class ProtocolSupportModel implements ResponseModel {
        public String resultJson;
        public String key;
        public String actionType;
        public JSONObject actionArgs;
        public String fallbackType;
        public JSONObject fallbackArgs;
        public String from = "";

        @Override
        public boolean isSuccess(int status, JSONObject object) {
            return object.optInt("code") == 200 && !object.isNull("result");
        }

        @Override
        public void parse(JSONObject object) {
            // resultJson wraps the parsed object as {"result": object}.
            JSONObject wrapper = new JSONObject();
            try {
                wrapper.put("result", object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            resultJson = wrapper.toString();
            key = object.optString("key");
            actionType = object.optString("action_type");
            fallbackType = object.optString("fallback_type");
            // Either args field stays null when the key is missing or is not a JSON object.
            actionArgs = object.optJSONObject("action_args");
            fallbackArgs = object.optJSONObject("fallback_args");
            // 记录action args 下的from参数
            if (actionArgs != null) {
                JSONObject extra = actionArgs.optJSONObject("extra");
                if (extra != null) {
                    // from is action_args.extra.from, or an empty string when any level is
                    // missing.
                    from = extra.optString("from", "");
                }
            }


        }
    }

    /**
     * Always false when the vending app's version name is empty. A positive min_box_version passes
     * when a device is ready or the version code is at least that value. Otherwise the version
     * names are compared; a missing min_version_name makes compareVersion return 1, so the check
     * passes.
     */
    public static boolean isVendingVersionSupported(final JSONObject actionArgs) {
        String currentVersion = App.vendingAppVersionName();
        if (!TextUtils.isEmpty(currentVersion)) {
            int minBoxVersion = actionArgs.optInt("min_box_version");
            if (minBoxVersion > 0) {
                return getProvider().isDeviceReady() || (App.vendingAppVersionCode() >= minBoxVersion);
            } else {
                return compareVersion(currentVersion, actionArgs.optString("min_version_name")) >= 0;
            }
        }
        return false;
    }


    /**
     * 版本对比
     *
     * @return int >0 v1>v2, <0, v1<v2, =0, v1=v2
     */
    public static int compareVersion(String v1, String v2) {
        // Compares dot-separated parts numerically, and extra zero parts count as equal. Examples:
        // "1.2.10" vs "1.2.9" gives 10-9, so 1. "1.2" vs "1.2.0" gives 0. "1.2" vs "1.2.1" gives
        // -1.
        if (v1.equals(v2)) return 0;
        if (TextUtils.isEmpty(v2)) return 1;
        String[] vv1 = v1.split("\\.");
        String[] vv2 = v2.split("\\.");
        int ret = 0;
        int len = Math.min(vv1.length, vv2.length);
        int i = 0;
        for (; i < len; i++) {
            ret = parseVersionPart(vv1[i]) - parseVersionPart(vv2[i]);
            if (ret != 0) break;
        }
        if (ret == 0) {
            for (int j = i; j < vv1.length; j++) {
                if (parseVersionPart(vv1[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < vv2.length; j++) {
                if (parseVersionPart(vv2[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return ret > 0 ? 1 : -1;
        }
    }

    /**
     * Reads only the leading digits of a part: "10b" gives 10, "rc1" and "" give 0. A run of
     * digits too long for an int makes Integer.parseInt throw.
     */
    private static int parseVersionPart(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public static OperateProvider getProvider() {
        return OperateProvider.getInstance();
    }

    /**
     * lastResult becomes 31 only when the activity is valid and the launch is attempted. An
     * exception from opening is logged and reported with the Intent and the activity's class name.
     */
    public static void launchIntent(Activity activity, Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                lastResult = 31;
                AlLog.v("[CLOUD] Use Intent, %s", Misc.toJSONObject(intent));
                LogEvent.log("Use Intent, %s", new Object[]{Misc.toJSONObject(intent)});
                CloudCompat.openIntent(activity, intent);
            } else {
                LogEvent.log("use Intent Failed");
                if (activity != null) {
                    AlLog.e("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
                } else {
                    AlLog.e("use Intent Failed, null activity");
                }
            }
        } catch (Exception e) {
            LogEvent.log("use Intent Exception");
            e.printStackTrace();
            new OpeExpReport().setAction("operate.action.launch_app").setIntent(intent).setException(e).setPage(activity.getClass().getSimpleName()).report();
        }
    }
}
