package com.mivaria.operate.component.web;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.action.DownloadProgress;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The basic native object of the SDK's pages ("basicNativeApi"): the page registers JS
 * functions for events (back key "e_back_pressed", keyboard "e_keyboard_changed"), can close
 * itself with dismiss(), and can download and install the vending app's APK (ApkHandler).
 */
public class BasicJsInterface implements KeyboardMonitor.OnChangedListener {

    public static final String NAME = "basicNativeApi";
    public static final String EVENT_BACK_PRESSED = "e_back_pressed";
    public static final String EVENT_KEYBOARD_CHANGED = "e_keyboard_changed";

    public final Activity activity;
    public final AlWebView webView;
    public final Map<String, String> handlers = new ConcurrentHashMap<>();
    public final ApkHandler apkHandler = new ApkHandler();

    public BasicJsInterface(Activity activity, AlWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Offers the fragment's page this object, whose dismiss() closes that page. */
    public static BasicJsInterface closing(final HtmlFragment fragment) {
        // This subclass's dismiss() closes the given fragment instead of the user centre.
        BasicJsInterface jsInterface = new BasicJsInterface(fragment.getActivity(), fragment.webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                // The fragment's activity is looked up at call time; a detached fragment makes
                // this a no-op.
                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(fragment::close);
                }
            }
        };
        fragment.webView.addJsInterface(jsInterface, NAME);
        return jsInterface;
    }

    @JavascriptInterface
    public void addEventListener(String event, String funcName) {
        // Blank events or names are ignored. Each event keeps one function, and a later
        // registration replaces the earlier one.
        if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(funcName)) {
            handlers.put(event, funcName);
        }
    }

    @JavascriptInterface
    public void removeEventListener(String event) {
        if (event != null) {
            handlers.remove(event);
        }
    }

    /** Closes the page (the user centre by default). */
    @JavascriptInterface
    public void dismiss() {
        if (activity != null) {
            // Bridge calls come off the UI thread, so the closing is posted to it.
            activity.runOnUiThread(() -> UserCenterNewHandler.dismissUserCenter(activity));
        }
    }

    /** Whether the APK at this address is downloaded already. */
    @JavascriptInterface
    public boolean isApkDownloaded(String url) {
        // An empty address answers false without asking the handler.
        return !TextUtils.isEmpty(url) && apkHandler.isApkDownloaded(url);
    }

    /**
     * Downloads the (vending app) APK at this address; the page's function gets
     * (code, message) at the end and ("progress", done, total) on the way.
     */
    @JavascriptInterface
    public void downloadApk(final String url, final String funcName) {
        apkHandler.startDownload(url, new DownloadProgress() {
            @Override
            public void onProgress(long... values) {
                // Only calls carrying both done and total reach the page, for example ("progress",
                // 512, 2048).
                if (values.length >= 2) {
                    callPage(funcName, "progress", values[0], values[1]);
                }
            }

            @Override
            public void onResult(int code, String message) {
                callPage(funcName, code, message);
            }
        });
    }

    /** Opens the installer for the downloaded APK; the page's function gets (code, message). */
    @JavascriptInterface
    public void installApk(final String url, final String funcName) {
        if (activity != null) {
            // Runs on the UI thread; with no activity, the page's function is never called.
            activity.runOnUiThread(() -> apkHandler.installApk(url,
                    result -> callPage(funcName, result.code(), result.message())));
        }
    }

    @JavascriptInterface
    public void cancelDownload() {
        apkHandler.cancelDownload();
    }

    public final void callPage(String funcName, Object... args) {
        // With no function name or no web view, nothing is sent.
        if (!TextUtils.isEmpty(funcName) && webView != null) {
            webView.invokeJsMethod(funcName, args);
        }
    }

    /** Calls the page's function for the event; false when the page has none. */
    public boolean handleEvent(String event, Object... args) {
        // A false return lets the caller fall back to its own handling, such as the default back
        // action.
        String func = handlers.get(event);
        if (TextUtils.isEmpty(func) || webView == null) {
            return false;
        }
        webView.invokeJsMethod(func, args);
        return true;
    }

    @Override
    public void onKeyboardChanged(boolean keyboardVisible, int keyboardHeight) {
        // Sent as (visible, height); the height is 0 when the keyboard hides.
        handleEvent(EVENT_KEYBOARD_CHANGED, keyboardVisible, keyboardHeight);
    }
}
