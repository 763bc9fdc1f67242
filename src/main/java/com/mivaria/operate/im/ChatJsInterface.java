/*
 * Bridges a chat web page and native code. The page calls registerEvent to map an event name to
 * one of its own JavaScript function names, and these pairs go into the static handlers map shared
 * by every instance. When the keyboard changes, the screen rotates back or a message arrives,
 * native code looks up that name and calls the function on the webView. The other page-callable
 * methods open a media chooser, rotate the screen or upload a file. Each takes the JavaScript
 * function names to call back with the result, either inside its JSON params or through a
 * registered event.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.component.web.MediaChooser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatJsInterface implements KeyboardMonitor.OnChangedListener {

    public static final String BRIDGE_NAME = "ssbq_chat";

    /**
     * These event keys must match the names the page passes to registerEvent, or lookups in
     * handlers return null.
     */
    public static final String KEYBOARD_EVENT = "chat_keyboard_event";
    public static final String ROTATE_EVENT = "chat_rotate_event";
    public static final String MSG_EVENT = "chat_msg_event";

    public final AlWebView webView;
    // event name -> js handler function name
    public static final Map<String, String> handlers = new HashMap<>();

    public ChatJsInterface(AlWebView webView) {
        this.webView = webView;
    }

    /**
     * Runs through the rotateBackCallback that toggleRotate installs, and calls the registered
     * rotate handler with no arguments; nothing is called when no name, or an empty one, is
     * registered.
     */
    public void onRotateBack() {
        String func = handlers.get(ROTATE_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' back from portrait", ROTATE_EVENT, func);
        if (!TextUtils.isEmpty(func)) {
            webView.invokeJsMethod(func);
        }
    }

    @Override
    public void onKeyboardChanged(boolean keyboardVisible, int keyboardHeight) {
        String func = handlers.get(KEYBOARD_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive keyboard changed: %s, %s", KEYBOARD_EVENT, func, keyboardVisible, keyboardHeight);
        // Unlike the other events, this checks only for null, so a registered empty name is still
        // passed to invokeJsMethod.
        if (func != null) {
            // Builds a single JSON argument such as {"keyboardVisible":true,"keyboardHeight":600};
            // if building throws JSONException, the handler is not called.
            JSONStringer stringer = new JSONStringer();
            try {
                stringer.object().key("keyboardVisible").value(keyboardVisible)
                        .key("keyboardHeight").value(keyboardHeight)
                        .endObject();
                webView.invokeJsMethod(func, stringer.toString());
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Expects JSON params such as {"photoMaxNum":3,"successFuncName":"onPick"}; photoMaxNum
     * defaults to 1, and a missing successFuncName becomes "" through optString, so no result is
     * reported.
     */
    @JavascriptInterface
    public void openPhotoAlbum(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            int maxNum = jsonObject.optInt("photoMaxNum", 1);
            String successFuncName = jsonObject.optString("successFuncName");
            // Opens OperateActivity hosting the MediaChooser fragment with a translucent theme, on
            // the provider's current activity.
            AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class).fragment(MediaChooser.class)
                    .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", maxNum).theme(Res.style("thee.Operate.Theme.Activity.Translucent")).start();
            // chosenCallback is static, so each call replaces the callback from any earlier call;
            // every chosen path is passed to the page's success function.
            MediaChooser.chosenCallback = path -> {
                if (!TextUtils.isEmpty(successFuncName)) {
                    webView.invokeJsMethod(successFuncName, path);
                }
            };
        } catch (JSONException e) {
            // Malformed params only print a stack trace, and the chooser is not opened.
            e.printStackTrace();
        }
    }

    /**
     * A second registration for the same event name replaces the earlier function name for all
     * instances.
     */
    @JavascriptInterface
    public void registerEvent(String name, String func) {
        AlLog.v("[IMM] ======>>>>>> register event and handler: %s, %s", name, func);
        handlers.put(name, func);
    }

    @JavascriptInterface
    public void toggleRotate(String degree) {
        // Does nothing when the provider has no current activity; otherwise it switches to the UI
        // thread, because JavascriptInterface methods are called on a non-UI thread.
        Activity activity = OperateProvider.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                ImCompanionFragment.toggleRotate(activity, degree);
                // Makes the rotate-back path end in onRotateBack, and with it the page's
                // registered rotate handler.
                ImCompanionFragment.rotateBackCallback = () -> onRotateBack();
            });
        }
    }

    @JavascriptInterface
    public void uploadFile(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            // Missing keys become empty strings through optString, and those are still passed on
            // to upload and invokeJsMethod.
            String filePath = jsonObject.optString("filePath");
            String ext = jsonObject.optString("ext");
            String successFuncName = jsonObject.optString("successFuncName");
            String failFuncName = jsonObject.optString("failFuncName");
            // The uploader's result picks the success or failure function, and fileName is passed
            // to either one.
            new FileUploader().upload(filePath, ext, (success, fileName) -> {
                if (success) {
                    webView.invokeJsMethod(successFuncName, fileName);
                } else {
                    webView.invokeJsMethod(failFuncName, fileName);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the raw message string, unchanged, as the single argument of the registered message
     * handler.
     */
    public void onMessage(String message) {
        String func = handlers.get(MSG_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive message: %s", MSG_EVENT, func, message);
        if (!TextUtils.isEmpty(func)) {
            webView.invokeJsMethod(func, message);
        }
    }
}
