/*
 * Adapts the SDK's GenAuthnHelper to LoginImpl. init checks the config and sets up the pre-login
 * provider. login first requests a successful pre-login result; startAuth then opens the SDK's
 * auth page and themes it through an activity-lifecycle hook. On a successful auth callback it
 * signs the parameters and exchanges the SDK access token through LoginResultProvider. startAuth
 * relies on init having set authHelper and on login having set apiUrl, and authResult is filled in
 * the callback just before signParams reads it.
 */
package com.mivaria.operate.account.onekey.cm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.cm.attr.CmUiAssemble;
import com.mivaria.operate.account.onekey.main.Api;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.LoginImpl;
import com.mivaria.operate.account.onekey.main.LoginResultProvider;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.ActivityLifecycle;

import java.util.HashMap;
import java.util.Map;

public class CmLoginImpl implements LoginImpl {
    // 授权页拉起成功时的返回码
    public static final String CM_PAGE_OK = "200087";
    public static final int REQUEST_CODE = 110;
    public final String loginType;
    /**
     * Holds the pre-login result that login waits on and that each auth callback invalidates.
     */
    public final CmPreLoginStatusProvider preLoginProvider;
    /**
     * Exchanges the SDK token for a login result; init sets its token to the cmId.
     */
    public final LoginResultProvider resultProvider;
    /**
     * Set only on a successful auth callback, and read by signParams within that same callback.
     */
    public CmLoginResult authResult;
    public String apiUrl;
    public GenAuthnHelper authHelper;
    public final String service;

    public CmLoginImpl(String loginType, String service) {
        this.loginType = loginType;
        this.service = service;
        this.preLoginProvider = new CmPreLoginStatusProvider();
        this.resultProvider = new LoginResultProvider("cmcc", "5.9.6", service);
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return preLoginProvider.getStatus();
    }

    @Override
    public String getLoginType() {
        return loginType;
    }

    @Override
    public boolean supportsAuth() {
        return true;
    }

    @Override
    public void init(ClientConfig config, final OnResultListener listener) {
        // All three values are required. If any is empty, the listener gets code 180 and neither
        // authHelper nor the pre-login provider is set up.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            listener.onResult(180L, Res.getString(Res.string("thee_login_error_config_miss")));
            return;
        }
        AlLog.v("****** 0 CmUnion version: %s", "quick_login_android_5.9.6");
        authHelper = createAuthHelper();

        // On this path init's listener is handed to preLoginProvider.init rather than called here.
        preLoginProvider.init(service, config, listener);
        resultProvider.setToken(config.cmId());
    }

    @Override
    public void preLogin(final OnResultListener listener) {
        preLoginProvider.request(result -> listener.onResult(result.code(), result.message()));
    }

    @Override
    public void login(final Activity activity, ClientConfig config, final LoginUiModel model, final OnLoginFinishedListener listener) {
        // Auth starts only after a successful pre-login request. Inside startAuth, results go to
        // LoginContext's listener rather than the listener passed to this method.
        preLoginProvider.request(result -> {
            if (result.success()) {
                apiUrl = config.cmApi();
                startAuth(activity, config.cmId(), config.cmKey(), model);
            } else {
                LoginContext.notifyFailure(listener, result.code(), result.message());
            }
        });
    }

    /**
     * 拉起移动一键登录授权页，成功后换取登录凭证。
     *
     * @param activity  当前Activity
     * @param cmId      移动认证的Id
     * @param cmKey     移动认证的Key
     * @param uiModel UI配置信息
     */
    public final void startAuth(final Activity activity, final String cmId, final String cmKey,
                           final LoginUiModel uiModel) {

        final OnLoginFinishedListener listener = LoginContext.getInstance().getListenerOrDefault();
        // A failure is reported only when the page-in code differs from 200087; the code string is
        // parsed to form the failure's integer code.
        authHelper.setPageInListener((code, s) -> {
            AlLog.d("====== 3.3 CmUnion activity start result: %s(%s)", code, CM_PAGE_OK);
            if (!code.equals(CM_PAGE_OK)) {
                LoginContext.notifyFailure(listener, Integer.parseInt(code), String.valueOf(s));
            }
        });

        AlLog.d("====== 3.2 CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("thee_login_3rd_cm"));
        // The theme hook is registered before loginAuth, so it is already in place when the SDK
        // creates its auth activity.
        applyUiConfig(activity, uiModel);

        authHelper.loginAuth(cmId, cmKey, (code, jsonString) -> {
            CmLoginResult loginResult = CmLoginResult.parse(jsonString);
            AlLog.d("====== 3.3 CmUnion callback: %s", loginResult.isSuccess());
            AlLog.v("****** 3.3 CmUnion callback: %s, %s", code, jsonString);

            if (loginResult.isSuccess()) {
                authResult = loginResult;
                // Starts from a copy of the UI model's params, so signing adds keys without
                // changing the model's own map.
                final Map<String, String> params = signParams(new HashMap<>(uiModel.getParams()));
                // 换取Token
                resultProvider.exchangeToken(apiUrl, params, listener);
            } else {
                LoginContext.notifyFailure(listener, loginResult.code, loginResult.message);
            }

            // CmUnion退出登录界面
            authHelper.quitAuthActivity();
            // CmUnion Token使用失效
            preLoginProvider.invalidate();
        }, REQUEST_CODE);
    }

    /**
     * 应用界面配置信息
     *
     * @param activity  当前Activity
     * @param uiModel UI配置信息
     */
    public final void applyUiConfig(Activity activity, final LoginUiModel uiModel) {
        // Registered on the Application so it can see the SDK's auth activity, which this code
        // does not start itself.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            public final boolean isAuthActivity(Activity activity) {
                return activity.getClass().getName().equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            public final void applyTheme(Activity activity) {
                // Builds a fresh theme from uiModel on every call and sets it on authHelper. It
                // runs at pre-create, create and resume of the auth activity.
                if (isAuthActivity(activity)) {
                    final CmUiAssemble assemble = new CmUiAssemble();
                    assemble.prepare(uiModel);
                    GenAuthThemeConfig.Builder builder = assemble.createThemeBuilder(activity, uiModel);
                    getAuthHelper(CmLoginImpl.this).setAuthThemeConfig(builder.build());
                }
            }

            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                AlLog.v("---- onActivityPreCreated  ----");
                applyTheme(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AlLog.v("++++ onActivityCreated  ++++");
                applyTheme(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isAuthActivity(activity)) {
                    applyTheme(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The callback removes itself when any activity is destroyed, not only the auth
                // page.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    /**
     * 为请求参数签名
     *
     * @param params exchange的请求参数对象集合
     * @return exchange的请求参数对象集合
     */
    public final Map<String, String> signParams(Map<String, String> params) {
        // Needs authResult, which the auth callback sets just before calling this.
        params.put("accessToken", authResult.accessToken);

        final Client client = LoginContext.getInstance().getClient();
        String key = "clientId";
        final String clientId = client.getClientId();
        params.put(key, clientId);

        key = "channel";
        final String channel = client.getChannel();
        params.put(key, channel);

        key = "packageName";
        final String packageName = App.packageName();
        params.put(key, packageName);

        key = "appSign";
        final String appSign = App.certMd5();
        params.put(key, appSign);

        key = "service";
        params.put(key, service);

        key = "sign";
        // The signature covers accessToken, appSign, channel, clientId, packageName and service in
        // this fixed order, which differs from the order the keys are put. Changing any value or
        // that order changes sign.
        final String sign = Api.sign(new String[]{authResult.accessToken, appSign, channel, clientId, packageName, service});
        params.put(key, sign);
        return params;
    }

    public static GenAuthnHelper getAuthHelper(CmLoginImpl impl) {
        return impl.authHelper;
    }


    public static GenAuthnHelper createAuthHelper() {
        // Returns the SDK's helper bound to the application context.
        return GenAuthnHelper.getInstance(AlContext.appContext());
    }
}
