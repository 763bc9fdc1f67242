/*
 * Turns a protocol (an action type plus JSON args) into a UI action. dispatchByType runs on the UI
 * thread and, by type, shows a dialog or toast, opens a browser or in-app web page, passes a URL
 * to the DLL provider, starts a download, or builds an explicit Intent in launchIntent.
 * launchProtocol stores the model in the static protocolModel, and launchIntent reads it to
 * dispatch the fallback type and args when its intent cannot be started. The static fallback flag
 * set there changes how downloadApk treats an installed vending app. For "app" and "box", the
 * client code is fetched into platformCode before launchIntent runs.
 */
package com.mivaria.operate.impl.vending.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplDeviceModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplPlatformCodeProvider;
import com.mivaria.operate.impl.provider.ImplPlatformUserModel;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.app.ConfirmDialog;
import com.mivaria.operate.impl.vending.download.DownloadDialogController;
import com.mivaria.operate.impl.vending.download.PromptDialog;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;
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

public class OperateActionImpl {

    /**
     * Compared with the "action" arg in launchIntent: when the intent cannot be started but its
     * package is installed and the action equals this value, the vending home is opened instead.
     */
    public static final String ACTION_LAUNCH = "action.launch";

    /**
     * Shared by every dispatch; launchIntent reads fallbackType and fallbackArgs from it, so it
     * must be set before an intent-based type is dispatched.
     */
    public static ProtocolSupportModel protocolModel; // 协议模型

    /**
     * Set to false when launchIntent starts its intent and to true when it takes the fallback
     * path; downloadApk skips its already-installed check while this is true.
     */
    public static boolean fallback;

    /**
     * Filled from the client code callback just before launchIntent runs, and sent as "a_code"
     * inside user_info.
     */
    public static String platformCode;

    // 加载协议处理 ========================================================================================================

    /**
     * 加载协议
     */
    public static void launchProtocol(final Activity activity, final ProtocolSupportModel model) {
        // The model is stored before dispatching because a failed launchIntent reads the fallback
        // from it.
        protocolModel = model;
        final Intent intent = new Intent();
        // A fresh Intent is used for each launch; only the outer_link and intent-based types fill
        // it in.
        dispatchByType(activity, intent, protocolModel.actionType, protocolModel.actionArgs);
    }

    /**
     * 如果Activity有效, 则加载协议
     */
    public static void launchProtocolIfValid(final Activity activity, final ProtocolSupportModel model) {
        protocolModel = model;
        // The model is stored even when the activity is invalid, but in that case nothing is
        // dispatched.
        if (AlChecker.isActivityValid(activity)) {
            final Intent intent = new Intent();
            dispatchByType(activity, intent, protocolModel.actionType, protocolModel.actionArgs);
        }
    }

    // 前台类型相关 ========================================================================================================

    /**
     * 应用内弹框
     */
    public static void showPopup(final Activity activity, final JSONObject arg) {

        // A null projection makes the positive button only dismiss, so the popup is informational.
        showConfirmDialog(activity, null, arg);

    }

    /**
     * 应用内网页
     */
    public static void openInnerLink(final Activity activity, final JSONObject arg) {
        if (arg != null) {
            try {
                // Both classes are loaded by name; any Throwable, from a missing class, a failed
                // asSubclass or a failed start, is swallowed and no page opens.
                final Class<? extends AbsActivity> activityClazz = Class.forName("com.mivaria.operate.component.OperateActivity").asSubclass(AbsActivity.class);
                final Class<? extends HtmlFragment> fragmentClazz = Class.forName("com.mivaria.operate.component.HtmlJsFullScreenFragment").asSubclass(HtmlFragment.class);
                // Missing "title" or "url" keys become empty strings through optString.
                HtmlFragment.Creator()
                        .title(arg.optString("title"))
                        .clazz(fragmentClazz)
                        .navigation(1)
                        .url(arg.optString("url"))
                        .start(activity, activityClazz);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 下载apk
     */
    public static void handleDownload(final Activity activity, final JSONObject arg) {
        String url = arg.optString("url");
        if (TextUtils.isEmpty(url)) {
            // An empty or absent url falls back to the configured vending app download URL.
            url = ImplOpeProvider.getInstance().getConfigModel().vendingApp.downloadUrl;
        }
        final int status = WebkitDownloader.getProjection(url).status();
        // Status 2 or 8 reopens the download dialog for this URL, status 0 shows the
        // already-installed toast, and any other status asks the user first.
        switch (status) {
            case 2:
            case 8:
                DownloadDialogController.showDownloadDialog(activity, WebkitDownloader.getProjection(url));
                break;
            case 0:
                ActivityExt.toast(Res.string("thee_ope_impl_download_toast_install_already"));
                break;
            default:
                // An absent "package" defaults to VENDING_PACKAGE, so such args get the prompt
                // dialog, which leads to the download dialog; any other package gets the confirm
                // dialog, which starts the download directly.
                if (arg.optString("package", VendingAppChecker.VENDING_PACKAGE).equals(VendingAppChecker.VENDING_PACKAGE)) {
                    showPromptDialog(activity, WebkitDownloader.getProjection(url), arg);
                } else {
                    showConfirmDialog(activity, WebkitDownloader.getProjection(url), arg);
                }
                break;
        }
    }

    /**
     * Everything runs inside runOnUiThread, so callers may be on any thread; type must be
     * non-null, because a Java switch on a null String throws NullPointerException.
     */
    public static void dispatchByType(final Activity activity, final Intent intent, final String type,
                                      final JSONObject arg) {
        activity.runOnUiThread(() -> {
            switch (type) {
                case "app":
                    ImplEventId.EventAttribute.floatWindowReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                    ImplEventId.EventAttribute.installReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                    // launchIntent runs only inside the callback, so platformCode is already set
                    // when user_info is built.
                    ImplPlatformCodeProvider.fetchClientCode(result -> {
                        platformCode = result.data();
                        launchIntent(activity, intent, arg, type);
                    });
                    break;
                case "popup":
                    // 应用内弹框
                    showPopup(activity, arg);
                    break;
                case "toast":
                    // 应用内弹条
                    ActivityExt.toast(arg.optString("prompt"));
                    break;
                case "outer_link":
                    // 跳转浏览器
                    intent.setAction(Intent.ACTION_VIEW);
                    // arg must be non-null here; a missing "url" parses to an empty Uri.
                    intent.setData(Uri.parse(arg.optString("url")));
                    ActivityExt.start(activity, intent);
                    break;
                case "download":
                // Any unknown type shares this branch: a null or empty arg starts the vending app
                // download, otherwise downloadApk resolves the URL.
                default:
                    // 未知类型同样按下载处理
                    if (arg == null || arg.length() == 0) {
                        new VendingAppDownload().startDownload(activity, false);
                    } else {
                        downloadApk(activity, arg);
                    }
                    break;
                // Although it comes after default, this label still matches normally, since a
                // switch picks its case by value, not by position.
                case "inner_link":
                    ImplEventId.EventAttribute.floatWindowReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                    ImplEventId.EventAttribute.installReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                    // 应用内链接
                    openInnerLink(activity, arg);
                    break;
                case "sdk":
                    ImplEventId.EventAttribute.floatWindowReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                    ImplEventId.EventAttribute.installReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                    openUrl(activity, arg);
                    break;
                case "box":
                    ImplEventId.EventAttribute.floatWindowReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                    ImplEventId.EventAttribute.installReferrer = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                    ImplPlatformCodeProvider.fetchClientCode(result -> {
                        platformCode = result.data();
                        launchIntent(activity, intent, arg, type);
                    });
                    break;
                // The URL is handed to the provider first; 100 ms later an in-app page opens with
                // wrapUrl on a copy of the args, so the caller's url stays unchanged.
                case "inner_link_sdk":
                    openUrl(activity, arg);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            // Round-tripping through toString makes an independent copy before
                            // "url" is overwritten.
                            JSONObject innerArg = new JSONObject(arg.toString());
                            innerArg.put("url", innerArg.optString("wrapUrl"));
                            openInnerLink(activity, innerArg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, 100);
                    break;
            }
        });
    }

    public static void openUrl(final Activity activity, final JSONObject arg) {
        // Only the "url" value is forwarded; a missing key passes an empty string.
        DLLImplApk.singleton().getProvider().showUrl(arg.optString("url"));
    }

    /**
     * 普通下载对话框
     */
    public static void showConfirmDialog(final Activity activity, final UrlProjection control,
                                         final JSONObject arg) {
        // The prompt is rendered as HTML; the negative button only dismisses, and the positive one
        // dismisses and, when a projection is given, starts the download and shows the running
        // toast.
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .cancelable(true)
                .title(arg.optString("title"))
                .negativeButton(arg.optString("negative_text"), (d1, ix1) -> d1.dismiss())
                .positiveButton(arg.optString("positive_text"), (d1, ix1) -> {
                    d1.dismiss();
                    if (control != null) {
                        control.download();
                        ActivityExt.toast(Res.string("thee_ope_impl_download_toast_running"));
                    }
                }), Html.fromHtml(arg.optString("prompt"))).show();
    }

    /**
     * Builds the intent from arg: action, package, flags, data, extras, user and device info. It
     * starts the intent on the provider's game activity when it resolves, otherwise it opens the
     * vending home or dispatches the fallback.
     */
    public static void launchIntent(Activity activity, Intent intent, JSONObject arg, String type) {
        final String action = arg.optString("action");
        final String packageName = arg.optString("package");
        final int flags = arg.optInt("flags");
        intent.setAction(action);
        final String vendingPackageName = VendingAppChecker.pickVendingPackage();
        if (!TextUtils.isEmpty(vendingPackageName)) {
            // When a vending package is installed, an empty package, or one containing
            // VENDING_PACKAGE_PREFIX without "usePackage" true, is replaced by the picked vending
            // package. With "usePackage" true, the given package is kept.
            if (TextUtils.isEmpty(packageName) || (packageName.contains(VendingAppChecker.VENDING_PACKAGE_PREFIX) && !arg.optBoolean("usePackage"))) {
                intent.setPackage(vendingPackageName);
            } else {
                intent.setPackage(packageName);
            }
        } else if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        // A zero or missing flags value leaves the flags untouched; setFlags replaces the flags
        // rather than adding to them.
        if (flags != 0) {
            intent.setFlags(flags);
        }
        final String uri = arg.optString("uri_data");
        if (!TextUtils.isEmpty(uri)) {
            intent.setData(Uri.parse(uri));
        }
        final JSONObject extra = arg.optJSONObject("extra");
        // Read once and used both for user_info and for the plain "uid" extra.
        String uid = ImplOpeProvider.getInstance().getUserModel().uid;
        if (extra != null) {
            try {
                JSONObject data = extra.optJSONObject("data");
                if (data != null) {
                    // The nested data object is changed in place: sdk_back_info carries this app's
                    // package, and user_info is added only when a uid exists and the intent is
                    // explicit.
                    data.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                    extra.put("data", data);
                    if (!TextUtils.isEmpty(uid) && intent.getPackage() != null) {
                        JSONObject user_info = new JSONObject();
                        user_info.put("uid", uid);
                        user_info.put("a_code", platformCode);
                        data.put("user_info", user_info);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each extra is copied by its runtime type: Integer as int, Boolean as boolean, and
            // anything else, including the nested data object, as its string form. For example,
            // {"n":3,"data":{...}} gives int 3 and the JSON text of data.
            for (final Iterator<String> iter = extra.keys(); iter.hasNext(); ) {
                final String key = iter.next();
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }
        final ImplPlatformUserModel model = ImplOpeProvider.getInstance().getPlatformUserModel();
        // Profile extras are attached only to explicit intents, that is, when a package was set
        // above.
        if (intent.getPackage() != null) {
            intent.putExtra("uid", uid);
            intent.putExtra("user_nick", model.getNick());
            intent.putExtra("show_phone", model.getMobile());
            intent.putExtra("auth_key", model.getMobileEncrypt());
            intent.putExtra("user_icon", model.getAvatar());
        }

        final ImplDeviceModel deviceModel = ImplOpeProvider.getInstance().getDeviceModel();
        if (deviceModel.hasClientInfo()) {
            // This is always true here, because the block runs only when hasClientInfo is true.
            intent.putExtra("from_cloud", deviceModel.hasClientInfo());
            intent.putExtra("device", deviceModel.getDeviceJson());
            intent.putExtra("send_at", System.currentTimeMillis());
        }
        AlLog.v("[CLOUD] %s, %s", type, arg);
        AlLog.e("operate:-- %s %s %s", AlChecker.isIntentSupported(intent), !"box".equals(type), isVendingVersionSupported(arg));
        // The intent must resolve, and a "box" type also needs a supported vending version. The
        // start goes through the provider's game activity, not the activity passed in.
        if (AlChecker.isIntentSupported(intent) && (!"box".equals(type) || isVendingVersionSupported(arg))) {
            fallback = false;
            startIntent(DLLImplApk.singleton().getProvider().gameActivity(), intent);
        } else {
            if (AlChecker.isAppInstalled(packageName) && ACTION_LAUNCH.equals(action)) {
                final String firstTrace = extra != null ? extra.optString("intent_external_trace", "") : "";
                // The "intent_external_trace" value from the extras becomes the path for the
                // vending home launch; it is empty when there are no extras.
                new ImplVendingAppAction().setPath(firstTrace).setHomeIntent().start(activity, false);
            } else {
                AlLog.e("intent is not supported");
                fallback = true;
                // Reference comparison stops the recursion: once the fallback args themselves
                // fail, no further fallback is dispatched.
                if (arg != protocolModel.fallbackArgs) {
                    Intent newIntent = new Intent();
                    dispatchByType(activity, newIntent, protocolModel.fallbackType, protocolModel.fallbackArgs);
                }
            }
        }

    }

    public static void downloadApk(final Activity activity, final JSONObject arg) {
        String type = arg.optString("type");
        // A forced query is used instead of the cached flag; while fallback is set, the download
        // goes ahead even when the app is installed.
        if (VendingAppChecker.isInstalled(true) && !fallback) {
            ActivityExt.toast(Res.string("thee_ope_impl_download_toast_install_already"));
            return;
        }
        // The "direct" type opens the download dialog for the URL as given, without resolving
        // redirects.
        if (!TextUtils.isEmpty(type) && "direct".equals(type)) {
            DownloadDialogController.showDownloadDialog(activity, WebkitDownloader.getProjection(arg.optString("url")));
        } else {
            final String url = arg.optString("url");
            // A URL containing ".apk" is used as is; otherwise a HEAD request is made on a worker
            // thread with redirects off, to read the Location header.
            if (url.contains(".apk")) {
                handleDownload(activity, arg);
            } else {
                final ProgressDialog dialog = new ProgressDialog(activity, Res.string("thee_ope_impl_loading"));
                dialog.show();
                new Thread(() -> {
                    try {
                        HttpURLConnection connection = Method.HEAD.openConnection(Request.head().api(url));
                        connection.setInstanceFollowRedirects(false);
                        String newUrl = Method.location(connection);
                        // The redirect target replaces the url in the caller's arg only when it
                        // contains ".apk", for example a Location ending in "/app.apk"; otherwise
                        // the original URL is kept.
                        arg.put("url", TextUtils.isEmpty(newUrl) || !newUrl.contains(".apk") ? url : newUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // finally makes sure the loading dialog closes and handleDownload runs on
                        // the UI thread even if the request fails, in that case with the original
                        // URL.
                        activity.runOnUiThread(() -> {
                            dialog.dismiss();
                            handleDownload(activity, arg);
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * 自定义跳转对话框
     */
    public static void showPromptDialog(final Activity activity, final UrlProjection control, final JSONObject arg) {
        // Unlike the confirm dialog, the positive button opens the download dialog instead of
        // starting the download, and the prompt is passed as plain text.
        new PromptDialog(activity, new AbsDialog.Builder().title(arg.optString("title"))
                .negativeButton(arg.optString("negative_text"), (d1, ix1) -> d1.dismiss())
                .positiveButton(arg.optString("positive_text"), (d1, ix1) -> {
                    d1.dismiss();
                    if (control != null) {
                        DownloadDialogController.showDownloadDialog(activity, control);
                    }
                }), arg.optString("prompt")).show();
    }

    /**
     * An invalid or null activity is only logged; any exception thrown while starting is caught
     * and printed.
     */
    public static void startIntent(final Activity activity, final Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                AlLog.v("[CLOUD] Use Intent, %s, %s", intent.getAction(), intent.getExtras());
                ActivityExt.start(activity, intent);
            } else {
                if (activity != null) {
                    AlLog.e("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
                } else {
                    AlLog.e("use Intent Failed, null activity");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty vending version name gives false. A positive min_box_version passes when the device
     * has client info or the version code reaches it; otherwise the version names are compared, so
     * an empty min_version_name gives 1 and passes, while "1.2.4" against "1.2.10" gives -1 and
     * fails.
     */
    public static boolean isVendingVersionSupported(final JSONObject box) {
        final String versionString = App.vendingAppVersionName();
        if (!TextUtils.isEmpty(versionString)) {
            final int minVersionCode = box.optInt("min_box_version");
            if (minVersionCode > 0) {
                return ImplOpeProvider.getInstance().getDeviceModel().hasClientInfo() || App.vendingAppVersionCode() >= minVersionCode;
            }
            final int version = compareVersion(versionString, box.optString("min_version_name"));
            if (version >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated parts as numbers. Trailing zero parts are
     * ignored, so "1.2.0" against "1.2" is 0, and "1.10" against "1.9" is 1 because 10 - 9 > 0.
     */
    public static int compareVersion(final String version1, final String version2) {
        if (version1.equals(version2)) {
            return 0;
        }
        if (TextUtils.isEmpty(version2)) {
            return 1;
        }
        final String[] versionArray1 = version1.split("\\.");
        final String[] versionArray2 = version2.split("\\.");
        final int idx = Math.min(versionArray1.length, versionArray2.length);
        int diff = 0, i = 0;
        while (i < idx) {
            diff = parseVersionPart(versionArray1[i]) - parseVersionPart(versionArray2[i]);
            if (diff != 0) {
                break;
            }
            ++i;
        }
        // With equal common parts, any nonzero extra part on either side decides the result.
        if (diff == 0) {
            for (int k = i; k < versionArray1.length; ++k) {
                if (parseVersionPart(versionArray1[k]) > 0) {
                    return 1;
                }
            }
            for (int k = i; k < versionArray2.length; ++k) {
                if (parseVersionPart(versionArray2[k]) > 0) {
                    return -1;
                }
            }
            return 0;
        }
        return diff > 0 ? 1 : -1;
    }

    /**
     * Only leading digits count: "3beta" gives 3, while "rc1" and "" give 0.
     */
    private static int parseVersionPart(final String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            ++end;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /**
     * Parsed protocol response: the primary action type and args, the fallback type and args, and
     * "from" taken from the action extras.
     */
    public static class ProtocolSupportModel implements ResponseModel {
        public String resultJson;
        public String actionType;
        public String fallbackType;
        public JSONObject actionArgs;
        public JSONObject fallbackArgs;

        public String key;

        public String from = "";

        @Override
        public boolean isSuccess(final int code, final JSONObject json) {
            // Success requires code 200 and a non-null "result" field.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(final JSONObject json) {
            // resultJson holds the received object wrapped as {"result": ...}; the other fields
            // are read directly from it.
            final JSONObject result = new JSONObject();
            try {
                result.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            resultJson = result.toString();
            key = json.optString("key");
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
            // "from" stays "" unless action_args.extra.from exists.
            if (actionArgs != null) {
                JSONObject jsonExtra = actionArgs.optJSONObject("extra");
                if (jsonExtra != null) {
                    from = jsonExtra.optString("from", "");
                }
            }
        }

    }

}
