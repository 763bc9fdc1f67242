/*
 * Connects the app to the MobileIM SDK. init runs only in the main process and only while the SDK
 * is uninitialized. It then calls initWithConfig, which reads the IM config, fetches a token for
 * the current uid and, on success, calls initSdk. initSdk builds options and credentials, starts
 * the SDK, attaches logging listeners and registers activity lifecycle callbacks. Afterwards, as
 * an Observer of login status, the class refreshes the SDK user on login or clears it on logout.
 * It resumes the SDK when the app returns to the foreground or when the recorded activity resumes.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.dll.AppStateCallback;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.Observable;
import java.util.Observer;

public class InstantMessage implements Observer, AppStateCallback {

    /**
     * Stores the name of the IM environment in PublicSetting; it is read back in initSdk.
     */
    public static final String API_ENV_KEY = "im_api_env";
    /**
     * Holds the class name of the activity passed to init, and stays null until recordActivityName
     * runs.
     */
    public String activityName;

    /**
     * Only logs each pushed message; other consumers attach through addMessageListener.
     */
    public final OnMessageReceiverListener messageListener = (messages -> {
        for (PushResult message : messages) {
            AlLog.v("[IMM] new message received >>>>>> %s", message);
        }
    });

    public final OnSocketStateListener socketStateListener = (state) -> {
        AlLog.v("[IMM] socket state changed ****** %s", String.valueOf(state));
    };

    public void removeMessageListener(OnMessageReceiverListener listener) {
        AlLog.v("[IMM] remove message listener: %s", listener);
        MobileIM.removeMessageListener(listener);
    }

    public final ActivityLifecycle lifecycleCallbacks = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Resumes only for the activity recorded in init; while activityName is null, equals
            // returns false, so nothing happens.
            if (MobileIM.isInitialized() && activity.getClass().getName().equals(activityName)) {
                 MobileIM.resume();
            }
        }
    };

    @Override
    public void onAppForeground() {
        // Resumes on every return to the foreground once the SDK is initialized, whichever
        // activity is showing.
        if (MobileIM.isInitialized()) {
            MobileIM.resume();
        }
    }

    @Override
    public void onAppBackground() {
        AlLog.v("[IMM] app in background");
    }

    public void recordActivityName(Activity activity) {
        activityName = activity.getClass().getName();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores notifications whose argument is not a LoginStatus, and does nothing before the
        // SDK is initialized.
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            AlLog.v("[IMM] ############### %s", arg);
            if (MobileIM.isInitialized()) {
                if (status == UserProvider.LoginStatus.onLogin) {
                    String uid = getCurrentUid();
                    // Exchanges the login entity's token for an IM token; only a successful result
                    // changes the SDK user, and a failure is only logged.
                    TokenProvider.fetchToken(uid, OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken(), tokenModelResult -> {
                        if (tokenModelResult.success()) {
                            TokenProvider.TokenModel tokenModel = tokenModelResult.data();
                            AlLog.v("[IMM] ######: get token success and update user: %s", tokenModel);
                            MobileIM.setUser(tokenModel.uid, tokenModel.token);
                        } else {
                            AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", tokenModelResult.message());
                        }
                    });
                    // Skips the logout check, since the status is already known to be onLogin.
                    return;
                }
                if (status == UserProvider.LoginStatus.onLogout) {
                    // Clears the SDK user by setting an empty uid and token.
                    MobileIM.setUser("", "");
                }
            }
        }
    }

    public final String getCurrentUid() {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        // Returns an empty uid when no account is logged in.
        return ApiAccount.isLoggedIn() ? userProvider.getLoginEntity().getUid() : "";
    }

    public void addMessageListener(OnMessageReceiverListener listener) {
        AlLog.v("[IMM] add message listener: %s", listener);
        MobileIM.addMessageListener(listener);
    }

    public final void initSdk(Activity activity, String appId, String appSecret, String uid, String token) {
        // The device serial serves as the SDK client id.
        String clientId = OperateProvider.getInstance().getDeviceSerial();
        // The stored string goes through Env.valueOf; when nothing is stored, the name of
        // Env.ONLINE is used.
        Env apiEnv = Env.valueOf(PublicSetting.get(API_ENV_KEY, Env.ONLINE.value()));
        // Debug mode in the SDK follows the app's own log setting.
        IMOptions options = new IMOptions().setDebuggable(AlLog.debuggable()).setEnv(apiEnv);
        IMMedia media = new IMMedia().setAppId(appId).setAppSecret(appSecret).setClientId(clientId).setUser(uid, token);
        new MobileIM.Initializer(activity).setOptions(options).setMedia(media).init();
        AlLog.v("[IMM] init im use opts: %s, media: %s", options, media);

        // Listeners are attached only after init has been called on the SDK.
        MobileIM.addMessageListener(messageListener);
        MobileIM.setSocketStateListener(socketStateListener);

        // Lifecycle callbacks are registered on the Application, so resumes of any activity reach
        // lifecycleCallbacks.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Detaches the logging message listener and clears the socket listener.
     */
    public void release() {
        MobileIM.removeMessageListener(messageListener);
        MobileIM.setSocketStateListener(null);
    }

    public final void initWithConfig(final Activity activity) {
        ConfigModel.Im imConfig = OperateProvider.getInstance().getConfigModel().im;
        AlLog.v("[IMM] im config: %s", imConfig);

        // When IM is disabled in the config, neither a token fetch nor SDK initialization happens.
        if (imConfig.isEnabled()) {
            final String uid = getCurrentUid();
            TokenProvider.fetchToken(uid, OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken(), tokenModelResult -> {
                if (tokenModelResult.success()) {
                    TokenProvider.TokenModel tokenModel = tokenModelResult.data();
                    AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", tokenModelResult.message());
                    // Initializes with the uid read before the fetch, together with the token from
                    // the result.
                    InstantMessage.this.initSdk(activity, imConfig.appId, imConfig.appSecret, uid, tokenModel.token);
                } else {
                    // On token failure the SDK stays uninitialized, so the login observer and the
                    // resume paths do nothing.
                    AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", tokenModelResult.message());
                }
            });
        }
    }

    public void init(final Activity activity) {
        final String processName = ProcessHelper.getCurrentProcessName();
        final Context context = AlContext.appContext();
        // only initialize once, in the main process
        if (!MobileIM.isInitialized() && !TextUtils.isEmpty(processName) && context.getPackageName().equals(processName)) {
            AlLog.v("[IMM] InstantMessage start init...");
            initWithConfig(activity);
            // Records the activity class even when IM is disabled in the config.
            recordActivityName(activity);
        }
    }
}
