/*
 * Singleton that loads configuration from a MobileIM.Initializer into ImProvider and drives the IM
 * background services through ServiceHelper. init must run first; it stores the options and, in
 * the app's main process only, launches HostService, then DeliverService 500 ms later. changeUid,
 * changeClientId, startService, stopService and listener registration re-run validateConfig and do
 * nothing if appContext, appId, appSecret or clientId is missing. Message listeners live in a
 * copy-on-write set, and the single socket listener receives OFFLINE on disconnect.
 */
package com.mivaria.operate.im.port.control;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.support.AlLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IMContext {
    /**
     * A copy-on-write set allows adding or removing listeners while another thread iterates to
     * dispatch, and it ignores duplicate adds.
     */
    public final Set<OnMessageReceiverListener> messageReceiverListeners;
    /**
     * Holds one listener only, so setting another replaces the previous one.
     */
    public OnSocketStateListener socketStateListener;

    public IMContext() {
        messageReceiverListeners = new CopyOnWriteArraySet<OnMessageReceiverListener>();
    }

    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first initialized, on the first getInstance call; the
         * JVM's class initialization makes creation happen exactly once.
         */
        public static final IMContext INSTANCE = new IMContext();

        public static IMContext getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    public static IMContext getInstance() {
        return SingletonHolder.getInstance();
    }

    public static String getVersion() {
        return "1.0.0-SNAPSHOT+2";
    }

    /**
     * Applies the same four checks as validateConfig, but without logging and without the uid
     * note; disconnect relies on this quiet form.
     */
    public boolean isConfigured() {
        return ImProvider.getAppContext() != null
                && !TextUtils.isEmpty(ImProvider.getAppId())
                && !TextUtils.isEmpty(ImProvider.getAppSecret())
                && !TextUtils.isEmpty(ImProvider.getClientId());
    }

    public final boolean validateConfig() {
        if (ImProvider.getAppContext() == null) {
            AlLog.v("appContext can't be null, please check");
            return false;
        }
        if (TextUtils.isEmpty(ImProvider.getAppId())) {
            AlLog.v("appId can't be empty, please check");
            return false;
        }
        if (TextUtils.isEmpty(ImProvider.getAppSecret())) {
            AlLog.v("appSecret can't be empty, please check");
            return false;
        }
        if (TextUtils.isEmpty(ImProvider.getClientId())) {
            AlLog.v("clientId can't be empty, please check");
            return false;
        }
        // An empty uid is only logged and still passes, so init can run before login, with the uid
        // supplied later through changeUid.
        if (TextUtils.isEmpty(ImProvider.getUid())) {
            AlLog.v("UID can be empty when initializing im");
        }
        return true;
    }

    public void init(MobileIM.Initializer setting) {
        Context appContext = setting.getContext();
        ImProvider.Options options = new ImProvider.Options(setting.getContext())
                .setEnvironment(setting.getEnvironment().getEnv().name())
                .setDebug(setting.getEnvironment().isDebuggable())
                .setAppId(setting.getAccount().getAppId())
                .setAppSecret(setting.getAccount().getAppSecret())
                .setUid(setting.getAccount().getUid(), setting.getAccount().getToken())
                .setClientId(setting.getAccount().getClientId());
        ImProvider.init(options);
        // Validation reads back what ImProvider.init just stored, so it checks the values taken
        // from the Initializer.
        if (validateConfig()) {
            String packageName = appContext.getPackageName();
            String processName = ProcessHelper.getCurrentProcessName();
            // Services are launched only when the process name equals the package name, meaning
            // the main process. Other processes, or a name that cannot be read, get ImProvider
            // configured but launch nothing.
            if (!TextUtils.isEmpty(processName) && packageName.equals(processName)) {
                // 启动host service
                ServiceHelper.setOptions(options);
                ServiceHelper.launch(ImProvider.getAppContext(), HostService.class, true, null);
                // 延迟500ms启动deliver service
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ServiceHelper.launch(ImProvider.getAppContext(), DeliverService.class, true, ".TheePushProvider");
                    }
                }, 500);
            }
        }
    }

    public void disconnect() {
        // Does nothing when unconfigured. The steps run in order: disconnect, release, session
        // reset, and finally the OFFLINE notice, so the listener hears of it only after teardown.
        if (isConfigured()) {
            Context context = ImProvider.getAppContext();
            ServiceHelper.disconnect(context);
            ServiceHelper.release(context);
            ImProvider.getSession().reset();
            // Copying the field into a local keeps the null check and the call on the same object,
            // even if another thread changes the field in between.
            OnSocketStateListener listener = socketStateListener;
            if (listener != null) {
                listener.onStateChanged(State.OFFLINE);
            }
        }
    }

    public void startService() {
        if (validateConfig()) {
            Context context = ImProvider.getAppContext();
            ServiceHelper.startService(context);
        }
    }

    public void stopService() {
        if (validateConfig()) {
            Context context = ImProvider.getAppContext();
            ServiceHelper.stopService(context);
        }
    }


    public void changeUid(String uid, String loginPayload) {
        if (validateConfig()) {
            AlLog.i("try to change uid: %s(%s) -> %s(%s)",
                    ImProvider.getUid(), ImProvider.getLoginPayload(), uid, loginPayload);
            // ImProvider is updated before ServiceHelper forwards the change, so local reads
            // already see the new uid.
            ImProvider.setUid(uid, loginPayload);
            Context context = ImProvider.getAppContext();
            ServiceHelper.changeUid(context, uid, loginPayload);
        }
    }

    public void changeClientId(String clientId) {
        if (validateConfig()) {
            AlLog.i("try to change client id: %s -> %s", ImProvider.getClientId(), clientId);
            ImProvider.setClientId(clientId);
            Context context = ImProvider.getAppContext();
            ServiceHelper.changeClientId(context, clientId);
        }
    }

    public Set<OnMessageReceiverListener> getMessageReceiverListeners() {
        return messageReceiverListeners;
    }

    public OnSocketStateListener getSocketStateListener() {
        return socketStateListener;
    }

    public void setSocketStateListener(OnSocketStateListener socketStateListener) {
        // When configuration is invalid the listener is silently not stored, so a listener set
        // before init is lost.
        if (validateConfig()) {
            this.socketStateListener = socketStateListener;
        }
    }

    public void addMessageReceiverListener(OnMessageReceiverListener messageReceiverListener) {
        if (validateConfig()) {
            messageReceiverListeners.add(messageReceiverListener);
        }
    }

    public void removeMessageReceiverListener(OnMessageReceiverListener messageReceiverListener, boolean clearAll) {
        // With clearAll set, every listener is removed and the argument is ignored. Removal skips
        // validateConfig, so it works even when unconfigured.
        if (clearAll) {
            messageReceiverListeners.clear();
        } else {
            messageReceiverListeners.remove(messageReceiverListener);
        }
    }
}
