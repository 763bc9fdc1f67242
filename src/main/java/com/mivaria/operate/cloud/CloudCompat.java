/*
 * Decides whether intents from the SDK's web views and helpers run on this device or are forwarded
 * to the cloud client through one shared CloudIntentHandler. When the provider reports the device
 * as ready, view intents are forwarded and both availability checks return true. Otherwise intents
 * start locally and the checks ask the system.
 */
package com.mivaria.operate.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.WebviewContext;

public class CloudCompat {

    public static final CloudIntentHandler handler = new CloudIntentHandler();

    public static void registerHandler() {
        if (OperateProvider.getInstance().isDeviceReady()) {
            WebviewContext.setIntentHandler(handler);
        }
    }

    /**
     * A view intent with no URI or an empty one only shows a toast. Other intents, or any intent
     * while the device is not ready, start locally.
     */
    public static void openIntent(Activity activity, Intent intent) {
        boolean isViewIntent = Intent.ACTION_VIEW.equals(intent.getAction());
        Uri uri = intent.getData();
        boolean isInvalidUri = uri == null || TextUtils.isEmpty(uri.toString());
        if (isViewIntent && isInvalidUri) {
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_uri"));
            return;
        }

        if (OperateProvider.getInstance().isDeviceReady() && isViewIntent) {
            handler.handleIntent(intent);
        } else {
            ActivityExt.start(activity, intent);
        }
    }

    /**
     * True whenever the device is ready, without checking local apps.
     */
    public static boolean canHandleIntent(Intent intent) {
        return OperateProvider.getInstance().isDeviceReady() || AlChecker.isIntentSupported(intent);
    }

    public static boolean isAppAvailable(String pkgName) {
        return OperateProvider.getInstance().isDeviceReady() || AlChecker.isAppInstalled(pkgName);
    }
}
