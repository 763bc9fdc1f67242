/*
 * Coordinates loading of the implementation apk and routes operation calls to it. preInit starts
 * DLL.initialize once and stores its result code in initStatus. onLogin waits for that result
 * through initCallback and then runs initImpl, whose callback sets implStatus. Calls go through
 * invoke, which picks the loaded IOperate or a new built-in OperateImpl and, in external mode,
 * tracks each call with DLLTrack. OperateNativeProxy is the JavaScript bridge given to web views:
 * it answers status queries itself and forwards other calls only when both statuses are 0.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkImageLoader;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLLHelper
    implements Observer, AppStateCallback
{
    public static final DLLImplApk IMPL_APK = DLLImplApk.singleton();

    // 6: not started, 2: initializing, 0: success
    public int initStatus = 6;
    /**
     * Starts at 6 and is set back to 6 by initImpl. The Integer from initImpl's callback then
     * replaces it, with 0 meaning ready.
     */
    public int implStatus = 6;
    /**
     * Holds one pending listener for the end of initialization. A later assignment replaces an
     * earlier one, and the listener is cleared after it fires.
     */
    public AlListener<DLLImplApk> initCallback;
    /**
     * Proxy waiting to be told that the implementation is ready. newImplNative sets it and
     * initImpl clears it after notifying it.
     */
    public OperateNativeProxy nativeProxy;

    /**
     * Asks the implementation for its speedup state. Only a JSONObject reply with speedup_enabled
     * true and a non-empty speedup_badge_icon URL starts an image load, and the loaded bitmap
     * replaces the floating ball icon. Failed loads are ignored.
     */
    public final void showSpeedupBadge() {
        Object state = invoke(new IOperate.Args("getSpeedupState"));
        if (state instanceof JSONObject) {
            JSONObject invoke = (JSONObject) state;
            boolean enable = invoke.optBoolean("speedup_enabled", false);
            String lang = invoke.optString("speedup_badge_icon", "");
            if (enable && !TextUtils.isEmpty(lang)) {
                NetworkImageLoader.newInstance(3).url(lang).extraHeaders("referer", "https://sdk.vendor.example")
                    .get(result -> {
                        if (result.success()) {
                            Bitmap bitmap = result.data();
                            AlLog.v("[FAB] bitmap size: %s * %s", bitmap.getWidth(), bitmap.getHeight());
                            OperateProvider.getInstance().getFabController().setBallIcon(bitmap);
                        }
                    });
            }
        }

    }

    public void forceShowHideFloatWindow(Activity activity) {
        IOperate.Args args = new IOperate.Args("forceShowHideFloatWindow").activity(activity);
        invoke(args);
    }

    /**
     * Always returns a new proxy. When the library and the implementation are not both ready, this
     * proxy also replaces any proxy that was stored earlier.
     */
    public IOperateNative newImplNative(AlWebView webView) {
        OperateNativeProxy proxy = new OperateNativeProxy(webView);
        if ((initStatus == 0) && (implStatus == 0)) {
            return proxy;
        }
        // keep the proxy so it can be notified once the implementation is ready
        nativeProxy = proxy;
        return proxy;
    }

    public void preInit() {
        // Runs only from state 6, so repeated calls while initializing or after a result do
        // nothing. The callback stores result.code() as initStatus, hands the result to a pending
        // initCallback once, and clears it.
        if (initStatus == 6) {
            initStatus = 2;
            AlLog.v("[DLL] +++ start initialize dll");
            DLL.initialize(OperateProvider.getInstance().getActivity(), result -> {
                AlLog.v("[DLL] +++ finish initialize dll: %s", result.success());
                DLLHelper.this.initStatus = result.code();
                if (initCallback != null) {
                    initCallback.onFinished(result);
                    initCallback = null;
                }
            });
        }
    }

    // once the device ids are ready, a load that failed before runs again
    public void autoRestoreAfterOaid() {
        // Only a finished failure, meaning a code other than 6, 2 or 0, is retried: the state is
        // put back to 6 so that preInit passes its guard.
        if (initStatus != 6 && initStatus != 2 && initStatus != 0) {
            initStatus = 6;
            preInit();
        }
    }

    @Override public void onAppForeground() {
        AlLog.v("[DLL] app foreground");
    }

    @Override public void onAppBackground() {
        AlLog.v("[DLL] app background");
    }

    public boolean prefBuiltinImpl() {
        // True when DLL's preferred strategy string equals the Builtin enum name; a null strategy
        // compares as false.
        String mode = DLL.preferredStrategy();
        return LoadStrategy.Builtin.name().equals(mode);
    }

    /**
     * Ignores anything that is not a login status notice. On logout, destroyImpl runs before
     * destroyClicker, and each one skips its call when no provider is set.
     */
    @Override public void update(Observable observable, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            Activity activity = OperateProvider.getInstance().getActivity();
            if (status == UserProvider.LoginStatus.onLogin) {
                onLogin(activity);
            } else if (status == UserProvider.LoginStatus.onLogout) {
                destroyImpl(activity);
                destroyClicker();
            }
        }
    }

    public static DLLImplApk getImplApk() {
        return IMPL_APK;
    }

    /**
     * Chooses by initStatus: 0 continues at once, 2 parks the listener until preInit's callback
     * runs, and 6 starts initialization and then parks it. The listener continues only for code 0,
     * and any other status only logs.
     */
    public final void onLogin(final Activity activity) {
        AlListener<DLLImplApk> listener = result -> {
            AlLog.v("[DLL] Continue initialize after login");
            if (result.code() == 0) {
                initImpl(activity);
                destroyClicker();
            }
        };
        AlLog.v("[DLL] DLL init status: %s, hasImplObject? %s", initStatus, IMPL_APK.hasImplObject());
        if (initStatus == 6) {
            AlLog.v("[DLL] *** WARNING: DLL had not start initialized, but why?");
            preInit();
            initCallback = listener;
        } else if (initStatus == 0) {
            AlLog.v("[DLL] *** DLL finish and success...");
            initImpl(activity);
            destroyClicker();
        } else if (initStatus == 2) {
            AlLog.v("[DLL] *** DLL initializing...");
            initCallback = listener;
        } else {
            AlLog.v("[DLL] *** Never arrive here: %s", initStatus);
        }
    }

    public final void initImpl(Activity activity) {
        // Marks the implementation as not ready before the call, so the web proxy reports status 2
        // until the callback delivers a status.
        implStatus = 6;
        IOperate.Args args = new IOperate.Args("initImpl").activity(activity).callback(arg0 -> {
            if (arg0 instanceof Integer) {
                Integer status = (Integer) arg0;
                DLLHelper.this.implStatus = status;
                AlLog.v("[DLL] Init impl fished: %s, %s", status, nativeProxy);
                // The waiting proxy is notified only when it has a JavaScript success method
                // registered; otherwise it stays stored for a later initImpl.
                if (initStatus == 0 && nativeProxy != null && nativeProxy.onInitImplSuccess != null) {
                    nativeProxy.onInitImplSuccess();
                    nativeProxy = null;
                }
                if (implStatus == 0) {
                    showSpeedupBadge();
                }
            }
        });
        invoke(args);
    }

    /**
     * The teardown calls reach the implementation only when a provider has been set on the shared
     * DLLImplApk.
     */
    public final void destroyClicker() {
        if (IMPL_APK.getProvider() != null) {
            invoke(new IOperate.Args("destroyClicker"));
        }
    }

    public final void destroyImpl(Activity activity) {
        if (IMPL_APK.getProvider() != null) {
            invoke(new IOperate.Args("destroyImpl").activity(activity));
        }
    }

    /**
     * Uses the implementation object when one is present; otherwise a new OperateImpl is built on
     * every call.
     */
    public final IOperate operateOf() {
        IOperate imp = IMPL_APK.getImplObject(IOperate.class);
        if (imp != null) {
            AlLog.v("[DLL] use %s implementation", IMPL_APK.getMode());
            return imp;
        }
        else {
            AlLog.v("[DLL] use %s implementation", LoadStrategy.Builtin);
            return new OperateImpl();
        }
    }

    public Object invoke(IOperate.Args args) {
        IOperate operate = operateOf();
        // Only external mode is tracked. Built-in calls go straight through, and their exceptions
        // propagate to the caller.
        if (IMPL_APK.isExternalMode()) {
            return invokeTracked(operate, args);
        }
        else {
            return operate.invoke(args);
        }
    }

    /**
     * Reports every call under the apk's track id with the method name as func. Any Throwable,
     * including errors, is logged, reported with code 3 and turned into a null result, so callers
     * must handle null.
     */
    public final Object invokeTracked(IOperate operate, IOperate.Args args) {
        final String apiMethod = args.method();
        DLLTrack tracker = DLLTrack.forInvokeApi(DLLImplApk.singleton().getTrackId()).put("func", (Object) apiMethod);
        Object result;
        try {
            result = operate.invoke(args);
            tracker.report(AlResult.OK);
        }
        catch (Throwable e) {
            AlLog.e(e, "[DLL] invoke api method '%s' error: %s", apiMethod, e.getMessage());
            tracker.report(new AlResult<>(3, false, Misc.toString(e)));
            result = null;
        }
        return result;
    }

    /**
     * JavaScript bridge exposed under the name returned by name(). The real bridge from the
     * implementation is created on the first forwarded call and then reused.
     */
    public class OperateNativeProxy
        implements IOperateNative
    {
        /**
         * Name of the JavaScript function to call once the implementation is ready;
         * setGameToolListener sets it.
         */
        String onInitImplSuccess;
        final AlWebView alWebView;
        IOperateNative realObject;

        public OperateNativeProxy(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        @Override @JavascriptInterface
        public String name() {
            return "gameToolNativeApi";
        }

        /**
         * Requests a bridge from the implementation and passes a callback. The callback posts to
         * the web view and calls the named JavaScript method with the args array converted to
         * strings, or with no arguments when args is absent.
         */
        private IOperateNative newImplNative() {
            IOperate operate = operateOf();
            IOperate.Args arg = new IOperate.Args("newImplNative").callback(args -> {
                alWebView.post(() -> {
                    JSONObject arg0 = (JSONObject) args;
                    final String methodName = arg0.optString("methodName");
                    JSONArray jsonArray = arg0.optJSONArray("args");
                    if (jsonArray != null) {
                        Object[] jsArgs = new Object[jsonArray.length()];
                        for (int j = 0; j < jsonArray.length(); j++) {
                            jsArgs[j] = jsonArray.optString(j);
                        }
                        alWebView.invokeJsMethod(methodName, jsArgs);
                    } else {
                        alWebView.invokeJsMethod(methodName);
                    }
                });
            });
            // The reply is cast to IOperateNative. The tracked path yields null on failure, and
            // invoke then answers with an empty JSON object.
            return IMPL_APK.isExternalMode() ? (IOperateNative) invokeTracked(operate, arg) : (IOperateNative) operate.invoke(arg);
        }

        private void onInitImplSuccess() {
            AlLog.v("[DLL] Callback WebView on onInitImplSuccess with method: %s", onInitImplSuccess);
            if (!TextUtils.isEmpty(onInitImplSuccess)) {
                alWebView.invokeJsMethod(onInitImplSuccess);
            }
        }

        @Override @JavascriptInterface
        public String invoke(String params) {
            try {
                JSONObject jo = new JSONObject(params);
                String action = jo.optString("name");
                JSONObject result = new JSONObject();
                if (action.equals("getGameToolStatus")) {
                    // Status 0 means both steps are ready. While the library is not at 0, its own
                    // code is reported; otherwise 2 means the implementation is still pending.
                    // Example: initStatus 0 with implStatus 6 reports 2.
                    int status = 2;
                    if (initStatus == 0 && implStatus == 0) {
                        status = 0;
                    } else if (initStatus != 0) {
                        status = initStatus;
                    }
                    result.put("status", status);
                    return result.toString();
                } else if (action.equals("setGameToolListener")) {
                    JSONObject callbacks = jo.optJSONObject("callbacks");
                    if (callbacks != null) {
                        // A missing onSuccess becomes an empty string through optString, and
                        // onInitImplSuccess then skips the call.
                        onInitImplSuccess = callbacks.optString("onSuccess");
                    }
                    return "{}";
                } else {
                    // Every other action is forwarded only when both statuses are 0; before that,
                    // the caller gets status 2.
                    if (initStatus == 0 && implStatus == 0) {
                        if (realObject == null) {
                            realObject = newImplNative();
                        }
                        if (realObject == null) {
                            return "{}";
                        }
                        return realObject.invoke(params);
                    } else {
                        result.put("status", 2);
                        return result.toString();
                    }
                }
            } catch (JSONException e) {
                // Params that cannot be parsed fall through to an empty JSON object.
                AlLog.e(e);
            }
            return "{}";
        }

        @Override
        public String toString() {
            return "OperateNativeProxy{" +
                "onInitImplSuccess='" + onInitImplSuccess + '\'' +
                '}';
        }
    }
}
