// Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): plain, not a sign-in service.
// No cellular gateway is reachable here, so one-key login is unavailable (pre-login fails) unless a
// test gives the stand-in the number of the SIM with setSimPhone. A token is handed out only after
// the user confirms on the authorization page (GenLoginAuthActivity).
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONObject;

import java.util.UUID;

public class GenAuthnHelper {
    private static GenAuthnHelper instance;
    /** Number of the SIM as the carrier gateway would see it; null = no cellular identification. */
    private static String simPhone;

    private Context context;
    private GenAuthLoginListener pageInListener;
    private GenAuthThemeConfig themeConfig = new GenAuthThemeConfig.Builder().build();
    private GenTokenListener pendingLogin;
    private int pendingRequestCode;
    private GenLoginAuthActivity authActivity;

    private GenAuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Sets (or with null clears) the SIM number the stand-in gateway identifies. */
    public static void setSimPhone(String phone) {
        simPhone = phone;
    }

    public static String maskedPhone() {
        return simPhone == null || simPhone.length() < 11 ? "" : simPhone.substring(0, 3) + "****" + simPhone.substring(7);
    }

    public void setPageInListener(GenAuthLoginListener listener) {
        pageInListener = listener;
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        themeConfig = config;
    }

    public GenAuthThemeConfig getAuthThemeConfig() {
        return themeConfig;
    }

    /** Pre-login: whether this SIM can be identified. */
    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener, int requestCode) {
        JSONObject json = new JSONObject();
        try {
            if (simPhone == null || appId == null || appId.isEmpty()) {
                json.put("resultCode", "200022").put("desc", "network identification unavailable");
            } else {
                json.put("resultCode", "103000").put("desc", "true").put("operatorType", "1")
                        .put("scripExpiresIn", 120000).put("traceId", UUID.randomUUID().toString());
            }
        } catch (Exception ignored) {
        }
        post(() -> listener.onGetTokenComplete(requestCode, json));
    }

    /** Opens the authorization page; the token comes once the user confirms there. */
    public void loginAuth(String appId, String appKey, GenTokenListener listener, int requestCode) {
        if (simPhone == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("resultCode", "200022").put("desc", "network identification unavailable");
            } catch (Exception ignored) {
            }
            post(() -> listener.onGetTokenComplete(requestCode, json));
            return;
        }
        pendingLogin = listener;
        pendingRequestCode = requestCode;
        Intent intent = new Intent(context, GenLoginAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Called by the authorization page. */
    public void onPageIn(GenLoginAuthActivity activity) {
        authActivity = activity;
        if (pageInListener != null) {
            pageInListener.onAuthLoginListener("200087", "page in");
        }
    }

    /** Called by the authorization page: confirmed gives a token, otherwise the user cancelled. */
    public void onUserAction(boolean confirmed) {
        GenTokenListener listener = pendingLogin;
        pendingLogin = null;
        if (listener == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            if (confirmed && simPhone != null) {
                json.put("resultCode", "103000").put("desc", "success")
                        .put("token", "CM" + simPhone + "-" + UUID.randomUUID().toString().replace("-", ""));
            } else {
                json.put("resultCode", "200020").put("desc", "user cancelled");
            }
        } catch (Exception ignored) {
        }
        listener.onGetTokenComplete(pendingRequestCode, json);
    }

    public void quitAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
