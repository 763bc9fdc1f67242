/*
 * Entry point for one-key login: init sets up LoginContext, reads the current carrier and builds
 * the matching implementation, and canSupport and login then delegate to it. Only CM and CT have
 * implementations; any other carrier leaves impl null, and the entry points then report 80001.
 * State lives in the static INSTANCE, so init must run before canSupport, which otherwise reports
 * 80103.
 */
package com.mivaria.operate.account.onekey.api;

import android.app.Activity;

import com.mivaria.operate.account.onekey.cm.CmLoginImpl;
import com.mivaria.operate.account.onekey.ct.CtLoginImpl;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.LoginImpl;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.Res;

/**
 * 一键登录入口：按当前运营商选择移动或电信实现
 */
public class LoginNonPassword {
    public static final String SERVICE = "onekey";
    public static final LoginNonPassword INSTANCE = new LoginNonPassword();

    public LoginImpl impl;
    public MNC mnc = MNC.UNKNOWN;
    public ClientConfig config;
    public boolean initialized;

    public static LoginNonPassword getInstance() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return INSTANCE.initialized;
    }

    public static void init(Options options, Client client, OnResultListener listener) {
        LoginContext.getInstance().setup(options, client);
        INSTANCE.config = new ClientConfig();
        INSTANCE.mnc = MNC.current();
        INSTANCE.impl = createImpl(INSTANCE.mnc);
        // initialized is set even when no implementation exists, so canSupport later reports
        // unsupported (80001) rather than not initialised (80103).
        INSTANCE.initialized = true;
        if (INSTANCE.impl == null) {
            listener.onResult(80001L, Res.getString(Res.string("thee_login_error_unsupported")));
            return;
        }
        INSTANCE.impl.init(INSTANCE.config, listener);
    }

    public static LoginImpl createImpl(MNC mnc) {
        switch (mnc) {
            case CM:
                // SERVICE is passed as both constructor arguments for each carrier.
                return new CmLoginImpl(SERVICE, SERVICE);
            case CT:
                return new CtLoginImpl(SERVICE, SERVICE);
            default:
                return null;
        }
    }

    /**
     * 当前运营商可用且预取号成功时 code 为 0
     */
    public static void canSupport(OnResultListener listener) {
        if (!INSTANCE.initialized) {
            listener.onResult(80103L, Res.getString(Res.string("thee_login_error_not_init")));
        } else if (INSTANCE.impl == null) {
            listener.onResult(80001L, Res.getString(Res.string("thee_login_error_unsupported")));
        } else {
            INSTANCE.impl.checkPreLogin(listener);
        }
    }

    /**
     * login does not check initialized: before init, impl is null, so it fails with 80001 rather
     * than 80103.
     */
    public static void login(Activity activity, OnLoginFinishedListener listener, LoginUiModel model) {
        // The listener is registered with LoginContext first, even when the call then fails.
        LoginContext.getInstance().setListener(listener);
        if (INSTANCE.impl == null) {
            LoginContext.notifyFailure(listener, 80001, Res.getString(Res.string("thee_login_error_unsupported")));
            return;
        }
        INSTANCE.impl.login(activity, INSTANCE.config, model, listener);
    }

    /**
     * 运营商类型：1 移动，2 联通，3 电信，0 未知
     */
    public int getOperatorType() {
        // Reads the carrier afresh rather than using the mnc cached at init, and also maps CU,
        // which has no login implementation.
        switch (MNC.current()) {
            case CM:
                return 1;
            case CU:
                return 2;
            case CT:
                return 3;
            default:
                return 0;
        }
    }
}
