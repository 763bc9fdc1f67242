/*
 * Implements the public entry points: support setup, init, login and user queries, recharge, role
 * report and quitting. init runs setupSupport first, then either reports that init is already done
 * or registers the activity and user observers. It then checks the init protocol, and only a
 * passed check calls startGame. On success startGame marks the provider as initialised and starts
 * the quit, reporting, cloud and upgrade parts. Most other methods hand on to the account,
 * recharge and provider classes, and the six show, prompt, launch and open methods all lead to
 * quitGame.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.cloud.CloudCompat;
import com.mivaria.operate.cloud.CloudContainerQuit;
import com.mivaria.operate.protocol.ProtocolModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.upgrade.ApiUpgrade;
import com.mivaria.operate.upgrade.UpgradeInfo;
import com.mivaria.operate.upgrade.UpgradeModel;
import com.mivaria.operate.upgrade.UpgradeProgress;

import java.util.HashMap;
import java.util.Map;

/**
 * What TheeOperate hands on to: init, login state, role report, recharge and quit.
 */
public class ApiMain {

    /**
     * Authority handed to the support context's options in setupSupport.
     */
    public static final String AUTHORITY = "operate";

    /**
     * Init: support setup, current activity and user observers, the init protocol, then
     * OperateProvider.startGame; the result goes to the listener, and on success the parts that
     * only init starts are started.
     */
    public static void init(final Activity activity, final TheeOptions options, final TheeListener listener) {
        // setupSupport runs before the done check, so a repeated init still passes the new
        // activity and options to the support layer.
        setupSupport(activity, options);
        final OperateProvider provider = OperateProvider.getInstance();
        // A repeated init after success reports success with its own message and skips the
        // protocol check and startGame.
        if (provider.isInitDone()) {
            listener.onResult(true, 0, Res.getString(Res.string("thee_ope_init_success_already")));
            return;
        }
        provider.setCurrentActivity(activity);
        provider.addUserObserver(provider.getDllHelper());
        provider.addUserObserver(provider.getInstantMessage());

        ProtocolModel.checkInitProtocol(activity, protocolResult -> {
            if (protocolResult.success()) {
                startGame(activity, listener);
            } else if (protocolResult.code() == 5) {
                quitGame(activity, Res.string("thee_ope_cloud_quick_trace_initialize"),
                        Res.string("thee_ope_cloud_quick_from_initialize"),
                        Res.string("thee_ope_cloud_quick_prompt_initialize"));
            } else {
                // Any other failure passes the protocol's code and message straight to the
                // listener.
                listener.onResult(false, protocolResult.code(), protocolResult.message());
            }
        });
    }

    public static void setupSupport(Activity activity, TheeOptions options) {
        Context appContext = activity.getApplicationContext();
        // The game id, authority, notch and debug options are chained here; the program name,
        // version and theme are set as fields just after.
        AlContext.Options alOptions = new AlContext.Options(appContext)
                .appId(options.getGameId())
                .authority(AUTHORITY)
                .compatNotchScreen(options.compatNotch())
                .debuggable(options.isDebugEnabled());
        alOptions.sdkProgramName = OperateProvider.moduleName;
        alOptions.sdkVersion = OperateProvider.getVersion();
        alOptions.themeId = Res.style("thee.Operate.Theme.Activity.Translucent");
        // The log gets the tag "debug" only when debugging is enabled, and an empty string
        // otherwise.
        AlContext.initLog(OperateProvider.moduleName, options.isDebugEnabled() ? "debug" : "");
        AlContext.init(alOptions);
        // User values are looked up from the provider on each call, so they follow login and
        // logout. A missing user, login or platform info gives an empty string.
        AlContext.withUser(new AlContext.UserContainer() {
            @Override
            public String id() {
                UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
                return user == null ? "" : user.getAccount();
            }

            @Override
            public String token() {
                LoginEntity login = OperateProvider.getInstance().getUserProvider().getLoginEntity();
                return login == null ? "" : login.getToken();
            }

            @Override
            public String account() {
                // The account is the same value as the id.
                return id();
            }

            @Override
            public String nick() {
                PlatformUserInfoEntity info = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
                return info == null ? "" : info.getNick();
            }
        });
        // The device id and the game activity are also read from the provider on each call rather
        // than stored.
        AlContext.withProperty(new AlContext.PropertyContainer() {
            @Override
            public String deviceId() {
                return OperateProvider.getInstance().getDeviceKey();
            }

            @Override
            public Activity gameActivity() {
                return OperateProvider.getInstance().getActivity();
            }
        });
    }

    static void startGame(final Activity activity, final TheeListener listener) {
        final OperateProvider provider = OperateProvider.getInstance();
        provider.startGame(activity, result -> {
            if (result.success()) {
                // Init is marked done before the listener runs, so a listener that calls init
                // again gets the "already" reply.
                provider.setInitDone(true);
                listener.onResult(true, 0, Res.getString(Res.string("thee_ope_init_success")));
                // The quit setup, the distribution reporter, the cloud config and handler, and the
                // upgrade check are started only after a successful start.
                QuitGame.load();
                DistReporter.init(activity);
                provider.getCloudProvider().registerConfig();
                CloudCompat.registerHandler();
                ApiUpgrade.checkUpgrade(new UpgradeProgress<UpgradeInfo>() {
                    @Override
                    public void onResult(int code, String message, UpgradeInfo data) {
                        // Only a code 0 result carrying an UpgradeModel opens the upgrade dialog;
                        // any other result is ignored.
                        if (code == 0 && data instanceof UpgradeModel) {
                            ApiUpgrade.showUpgradeDialog((UpgradeModel) data, null);
                        }
                    }
                });
            } else {
                AlLog.e("[INIT] config failed: %s, %s", result.code(), result.message());
                // The listener's message is the localized config error text, a space, then the
                // provider's message.
                listener.onResult(false, result.code(),
                        Res.getString(Res.string("thee_ope_init_config_error")) + " " + result.message());
            }
        });
    }

    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        ApiAccount.login(activity, listener);
    }

    public static void changeUser(Activity activity, TheeDataListener<TheeUser> listener) {
        // Logging out first makes the following login start from a signed-out state.
        ApiAccount.logout();
        ApiAccount.login(activity, listener);
    }

    public static void logout() {
        ApiAccount.logout();
    }

    public static TheeUser getUser() {
        // Returns null when not logged in; otherwise builds a TheeUser from the stored user info's
        // account and token.
        if (!isLogin()) {
            return null;
        }
        UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
        return new TheeUser(user.getAccount(), user.getToken());
    }

    public static boolean isLogin() {
        return ApiAccount.isLoggedIn();
    }

    public static boolean isLoggedIn() {
        // Same answer as isLogin.
        return isLogin();
    }

    public static boolean isReady() {
        return OperateProvider.getInstance().isReady();
    }

    public static boolean isVendingAppInstalled() {
        return AlChecker.isVendingAppInstalled();
    }

    public static void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        ApiRecharge.getInstance().recharge(activity, order, (success, code, message) -> {
            // The purchase is reported with the order held by ApiRecharge and the result code
            // before the caller's listener runs, whether the recharge succeeded or failed.
            DistReporter.reportPurchase(ApiRecharge.getInstance().getOrder(), code);
            listener.onResult(success, code, message);
        });
    }

    public static void sendRoleInfo(TheeRoleInfo role, TheeListener listener) {
        SendRoleInfo.send(role, listener);
    }

    public static void setServer(String server) {
        OperateProvider.getInstance().getUserProvider().setServer(server);
    }

    public static void shouldQuitGame(Activity activity, TheeOperate.OnQuitGameListener listener) {
        QuitGame.requestQuit(activity, listener);
    }

    /** Runs the server action kept under this key. */
    public static void showActivityScheme(String code) {
        // A null or empty code is ignored; otherwise the action runs with a null second argument.
        if (!TextUtils.isEmpty(code)) {
            OperateActionImpl.dispatchByKey(code, null);
        }
    }

    /**
     * The quit path: in a cloud container the container is told to quit (with the trace, source
     * and prompt texts); otherwise the game's activity is finished and the process ends.
     */
    public static void quitGame(Activity activity, int traceRes, int fromRes, int promptRes) {
        // When the provider reports a ready device, the cloud container is told to quit, with the
        // trace, source and prompt texts resolved from their resource ids.
        if (OperateProvider.getInstance().isDeviceReady()) {
            Map<String, String> extra = new HashMap<>();
            extra.put("trace", Res.getString(traceRes));
            extra.put("from", Res.getString(fromRes));
            extra.put("prompt", Res.getString(promptRes));
            new CloudContainerQuit().dispatch(App.packageName(), App.versionName(), extra);
        } else {
            // Outside a container the quit goes through App.forceQuit on the activity.
            App.forceQuit(activity);
        }
    }

    public static void showCloudQuickPrompt(Activity activity, int traceRes, int fromRes, int promptRes) {
        // This and the next five methods each run the same quit path with the texts they are
        // given.
        quitGame(activity, traceRes, fromRes, promptRes);
    }

    public static void showQuickLoginPrompt(Activity activity, int traceRes, int fromRes, int promptRes) {
        quitGame(activity, traceRes, fromRes, promptRes);
    }

    public static void showProtocolDialog(Activity activity, int traceRes, int fromRes, int promptRes) {
        quitGame(activity, traceRes, fromRes, promptRes);
    }

    public static void promptCloudQuick(Activity activity, int traceRes, int fromRes, int promptRes) {
        quitGame(activity, traceRes, fromRes, promptRes);
    }

    public static void launchCloudQuick(Activity activity, int traceRes, int fromRes, int promptRes) {
        quitGame(activity, traceRes, fromRes, promptRes);
    }

    public static void openCloudQuick(Activity activity, int traceRes, int fromRes, int promptRes) {
        quitGame(activity, traceRes, fromRes, promptRes);
    }
}
