/*
 * Process-wide hub of the SDK: one eager singleton builds and owns the crypt, config, device,
 * user, anti, IM, DLL and cloud providers and exposes them through getters. startGame runs
 * start-up in order: crypt init, device prepare and config fetch, then, on success, device config,
 * ID lookup, network, notch, IM, app-state forwarding and a TimeMachine. Plain flags such as
 * ready, initDone, offline, paused and the login and protocol choices are set through markReady
 * and setters and read elsewhere. The APK archive comment is read lazily and cached.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.account.userinfo.UserTemporarilyProvider;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.dll.AppStateCallback;
import com.mivaria.operate.dll.AppStateListener;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.InstantMessage;
import com.mivaria.operate.main.PublicEvent;
import com.mivaria.operate.protocol.ProtocolTrace;
import com.mivaria.operate.provider.security.TheeCryptProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.xbus.XBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Observer;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateProvider {

    /**
     * Strips the prefix from the package name, so the value is "operate".
     */
    public static final String moduleName = "com.mivaria.operate".replace("com.mivaria.", "");

    /**
     * Created when the class loads; getInstance always returns this object.
     */
    public static final OperateProvider INSTANCE = new OperateProvider();

    public final TheeCryptProvider cryptProvider = new TheeCryptProvider();
    public final ConfigProvider configProvider = new ConfigProvider();
    public final DeviceProvider deviceProvider = new DeviceProvider();
    /**
     * Field initializers run top to bottom, so deviceProvider is built before getDeviceKey is
     * called; moving this line above it would dereference null.
     */
    public final String deviceKey = deviceProvider.getDeviceKey();
    public final NotchScreenCompat notchCompat = new NotchScreenCompat();
    public final UserProvider userProvider = new UserProvider();
    public final UserTemporarilyProvider tempUserProvider = new UserTemporarilyProvider();
    public final AntiPresenter antiPresenter = new AntiPresenter();
    public final InstantMessage instantMessage = new InstantMessage();
    public final DLLHelper dllHelper = new DLLHelper();
    public final CloudProvider cloudProvider = new CloudProvider();

    public String sessionId;
    /**
     * Null until the config fetch in startGame succeeds; TimeMachine tasks that unregister
     * themselves reach it through this getter.
     */
    public TimeMachine timeMachine;
    /**
     * Weak, so the SDK does not keep a finished Activity alive; getActivity returns null before it
     * is set or once it is collected.
     */
    public WeakReference<Activity> activityRef;

    /**
     * ready is set by markReady after device IDs resolve in startGame; initDone only by
     * setInitDone.
     */
    public boolean ready, initDone;
    public boolean offline, paused;
    public AppStateCallback appStateCallback;

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    public void preInitDll() {
        dllHelper.preInit();
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void markReady() {
        ready = true;
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * Returns the "udid" field of the device info JSON, or "" when that JSON is null, empty,
     * malformed or lacks the field.
     */
    public String getUdid() {
        try {
            String deviceInfo = getDeviceInfoJson();
            if (!TextUtils.isEmpty(deviceInfo)) {
                return new JSONObject(deviceInfo).optString("udid");
            }
        } catch (JSONException ignored) {}
        return "";
    }

    public Map<String, String> getDeviceExtras() {
        return deviceProvider.getDeviceExtras();
    }

    public String getDeviceInfoJson() {
        return deviceProvider.getDeviceInfoJson();
    }

    public void setDeviceData(String deviceDataJson) {
        deviceProvider.setDeviceData(deviceDataJson);
    }

    public TheeCryptProvider getCryptProvider() {
        return cryptProvider;
    }

    public ChainedMap<String, String> getParams() {
        return deviceProvider.getParams();
    }

    public String getDeviceCode() {
        return deviceProvider.getDeviceCode();
    }

    public DeviceProvider getDeviceProvider() {
        return deviceProvider;
    }

    public String getDeviceSerial() {
        return deviceProvider.getDeviceSerial();
    }

    public String getDeviceModel() {
        return deviceProvider.getDeviceModel();
    }

    public String getDeviceOs() {
        return deviceProvider.getDeviceOs();
    }

    public DLLHelper getDllHelper() {
        return dllHelper;
    }

    public Activity getActivity(){
        return activityRef == null ? null : activityRef.get();
    }

    public String getSessionId() {
        return sessionId;
    }

    public AntiPresenter getAntiPresenter() {
        return antiPresenter;
    }

    public FabController getFabController() {
        return FabController.getInstance();
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public UserTemporarilyProvider getTempUserProvider() {
        return tempUserProvider;
    }

    public InstantMessage getInstantMessage() {
        return instantMessage;
    }

    public boolean isDeviceReady() {
        return deviceProvider.isDeviceReady();
    }

    @Override
    public String toString() {
        return
                "Device: \n" + getDeviceCode()
                        + "\n"
                        + getUserProvider().toString();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isInitDone() {
        return initDone;
    }

    public boolean isDeviceOk() {
        return deviceProvider.isDeviceOk();
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * True once AlContext holds an application context, which getPackageLoginExtra needs to find
     * the APK.
     */
    public boolean isContextReady() {
        return AlContext.appContext() != null;
    }

    public static String getVersion() {
        String version = "1.11.0".replace("-SNAPSHOT", "");
        return version + ".588";
    }

    /**
     * The callback reports the config step only: it fires once config is applied, before the
     * asynchronous ID lookup sets ready, and gets the config failure otherwise. The app-state
     * listener is created at once, before any of this completes.
     */
    public void startGame(Activity activity, final AlListener<Void> callback) {
        AlLog.v("[FAB] game activity: %s", activity.hashCode());
        // The following steps run whatever result the crypt init reports, as resultCode and error
        // are not inspected.
        cryptProvider.init((resultCode, error) -> {
            deviceProvider.prepare();
            activityRef = new WeakReference<>(activity);
            configProvider.fetchConfig(activity, result -> {
                if (result.success()) {
                    ConfigModel configModel = result.data();
                    deviceProvider.applyConfig(configModel.deviceConfig);
                    if (deviceProvider.isDeviceReady()) {
                        // Requires deviceKey to hold at least six characters; the event data is
                        // the device model, a space and the first six characters of deviceKey.
                        XBus.singleton().post(PublicEvent.obtain(2)
                                .data(deviceProvider.getDeviceModel() + " " + deviceKey.substring(0, 6)));
                    }
                    // Runs asynchronously; on failure nothing here changes, so ready stays false.
                    deviceProvider.initIds(activity, new AlListener<Boolean>() {
                        @Override
                        public void onFinished(AlResult<Boolean> result) {
                            if (result.success()) {
                                // Order matters: ready is set before the DLL helper restores state
                                // and before the strategy event and the cached user are published,
                                // so code reacting to them already sees isReady() true.
                                markReady();
                                dllHelper.autoRestoreAfterOaid();
                                XBus.singleton().post(
                                        PublicEvent.obtain(PublicEvent.EVENT_DEV_STRATEGY)
                                                .data(result.data()));

                                // A cached user is pushed to the user observers again once IDs are
                                // ready.
                                if (userProvider.hasCache()) {
                                    userProvider.notifyData(userProvider.getUser());
                                }
                            }
                        }
                    });
                    NetworkContext.updateRestoreMs(configModel.network.restoreMs);
                    applyNotchCompat(configModel.ui.compatNotch);

                    // IM is initialised and given app-state events only when config enables it.
                    if (configModel.im.isEnabled()) {
                        instantMessage.init(activity);
                        setAppStateCallback(instantMessage);
                    }
                    setAppStateCallback(dllHelper);

                    ConfigModel.Statistics statistics = configModel.statistics;
                    App.foregroundTick(statistics.foregroundTick);
                    // The TimeMachine is built with the configured period but not started here.
                    timeMachine = new TimeMachine(statistics.period);

                    callback.onFinished(AlResult.OK);
                } else {
                    // Passes the config failure on; none of the later steps run.
                    callback.onFinished(new AlResult<>(result));
                }
            });
        });

        // Forwards foreground and background changes to whichever appStateCallback is set at that
        // moment, and drops them while it is null.
        new AppStateListener(activity) {
            @Override
            public void onAppForeground() {
                if (appStateCallback != null) {
                    appStateCallback.onAppForeground();
                }
            }

            @Override
            public void onAppBackground() {
                if (appStateCallback != null) {
                    appStateCallback.onAppBackground();
                }
            }
        };
    }

    /**
     * "1" turns notch compatibility off and "2" turns it on, in both the AlContext and TheeOperate
     * options; any other value keeps the current setting. config must not be null. Notch detection
     * runs in every case.
     */
    public final void applyNotchCompat(String config) {
        if (config.equals("1")) {
            AlContext.options().compatNotchScreen = false;
            TheeOperate.getOptions().resetCompatNotch(false);
        } else if (config.equals("2")) {
            AlContext.options().compatNotchScreen = true;
            TheeOperate.getOptions().resetCompatNotch(true);
        }
        notchCompat.detectNotch();
    }

    /**
     * Non-Activity contexts are ignored; the reference and the IM activity name change only when a
     * different Activity is passed, so repeated calls with the same one do nothing.
     */
    public void setCurrentActivity(Context context) {
        if (context instanceof Activity) {
            if (activityRef == null ||
                    context != activityRef.get()) {
                activityRef = new WeakReference<>((Activity) context);
                instantMessage.recordActivityName((Activity) context);
            }
        }
    }

    public void addUserObserver(Observer observer) {
        userProvider.addObserver(observer);
    }

    public void removeUserObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    public String getDeviceIdentity() {
        return deviceProvider.getDeviceIdentity();
    }

    public ConfigModel getConfigModel() {
        return configProvider.configModel;
    }

    public CloudProvider getCloudProvider() {
        return cloudProvider;
    }

    // setters
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setAppStateCallback(AppStateCallback appStateCallback) {
        this.appStateCallback = appStateCallback;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setInitDone(boolean initDone) {
        this.initDone = initDone;
    }

    // login state and silent-login choices that the account part sets and reads
    public boolean loggedIn, protocolSkipped, storagePermission;
    public String packageLoginExtra;

    public void setLogin(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void notifyLoggedIn() {
        userProvider.notifyLogin();
    }

    public void skipProtocol() {
        protocolSkipped = true;
    }

    /**
     * True until either skipProtocol is called or ProtocolTrace reports agreement.
     */
    public boolean needsProtocol() {
        return !protocolSkipped && !ProtocolTrace.isAgreed();
    }

    /** What a downloading SDK wrote into this app's APK (BlockWriter: the archive comment). */
    public String getPackageLoginExtra() {
        // Lazily cached: after a read error, or when the archive has no comment and getComment
        // returns null, the field stays null and the next call reads the APK again. The
        // try-with-resources closes the ZipFile in every case.
        if (packageLoginExtra == null) {
            try (ZipFile apk = new ZipFile(AlContext.appContext().getApplicationInfo().sourceDir)) {
                packageLoginExtra = apk.getComment();
            } catch (IOException e) {
                AlLog.e(e, "[LOGIN] apk not read");
            }
        }
        return packageLoginExtra;
    }

    /**
     * Replaces the cache; setting null makes the next getPackageLoginExtra call read the APK
     * again.
     */
    public void setPackageLoginExtra(String packageLoginExtra) {
        this.packageLoginExtra = packageLoginExtra;
    }

    public boolean hasStoragePermission() {
        return storagePermission;
    }

    public void setStoragePermission(boolean storagePermission) {
        this.storagePermission = storagePermission;
    }

    // tips of the account selector stay hidden in a cloud container
    public boolean shouldHideTips() {
        return isDeviceReady();
    }
}
