// Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.sdk): plain, not a sign-in service.
// No cellular gateway is reachable here, so pre-login fails unless a test gives the stand-in the
// number of the SIM with setSimPhone. An access code is handed out only after the user confirms on
// the authorization page (ui.AuthActivity).
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import org.json.JSONObject;

import java.util.UUID;

public class CtAuth {
    private static final CtAuth instance = new CtAuth();
    private static String simPhone;

    private String appKey;
    private AuthPageConfig pageConfig;
    private AuthViewConfig viewConfig;
    private ResultListener pendingLogin;
    private AuthActivity authActivity;

    public static CtAuth getInstance() {
        return instance;
    }

    public static void setSimPhone(String phone) {
        simPhone = phone;
    }

    public static String maskedPhone() {
        return simPhone == null || simPhone.length() < 11 ? "" : simPhone.substring(0, 3) + "****" + simPhone.substring(7);
    }

    public void init(Context context, String appKey, String appSecret, boolean debug) {
        this.appKey = appKey;
    }

    public void requestPreLogin(ResultListener listener) {
        JSONObject json = new JSONObject();
        try {
            if (simPhone == null || appKey == null || appKey.isEmpty()) {
                json.put("result", -8001).put("msg", "network identification unavailable");
            } else {
                json.put("result", 0).put("msg", "success").put("data", new JSONObject()
                        .put("accessCode", UUID.randomUUID().toString())
                        .put("expiredTime", System.currentTimeMillis() + 120000)
                        .put("operatorType", "CT"));
            }
        } catch (Exception ignored) {
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(json.toString()));
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig, ResultListener listener) {
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        this.pendingLogin = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
    }

    public AuthPageConfig getPageConfig() {
        return pageConfig;
    }

    public AuthViewConfig getViewConfig() {
        return viewConfig;
    }

    public void onPageIn(AuthActivity activity) {
        authActivity = activity;
    }

    /** Called by the authorization page: confirmed gives the codes, otherwise the user cancelled. */
    public void onUserAction(boolean confirmed) {
        ResultListener listener = pendingLogin;
        pendingLogin = null;
        if (listener == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            if (confirmed && simPhone != null) {
                json.put("result", 0).put("msg", "success").put("reqId", UUID.randomUUID().toString())
                        .put("data", new JSONObject()
                                .put("accessCode", "CT" + simPhone + "-" + UUID.randomUUID().toString().replace("-", ""))
                                .put("authCode", UUID.randomUUID().toString().replace("-", ""))
                                .put("expiredTime", String.valueOf(System.currentTimeMillis() + 120000))
                                .put("operatorType", "CT"));
            } else {
                json.put("result", 80200).put("msg", "user cancelled");
            }
        } catch (Exception ignored) {
        }
        listener.onResult(json.toString());
    }

    public void finishAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }
}
