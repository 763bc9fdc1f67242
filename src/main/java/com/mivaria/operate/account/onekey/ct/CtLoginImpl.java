/*
 * Implements one-key login through the CtAuth SDK: preLogin checks the three config values,
 * initialises the SDK and starts a pre-fetch whose outcome is held by preLoginStatusProvider.
 * login then uses that status to decide whether to open the authorisation page. The page callback
 * parses a CtLoginResult, stores it in loginResult and has loginResultProvider exchange the
 * returned codes plus signed client fields at apiUrl. The page is then finished and the cached
 * pre-fetch cleared. An application-wide lifecycle callback watches the SDK's auth activity to
 * attach extend views and seed the privacy checkbox.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.component.ViewExtender;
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

/**
 * 天翼认证
 */
public class CtLoginImpl implements LoginImpl {

	public final String appId;
	public final String service;
	/**
	 * Assigned only in preLogin from config.ctKey(); initSdk passes this field to CtAuth, and it
	 * also becomes the loginResultProvider token.
	 */
	public String appKey;
	/**
	 * Set from config.ctApi() only after a successful pre-fetch in login, then read by the auth
	 * page callback as the exchange endpoint.
	 */
	public String apiUrl;
	public final CtPreLoginStatusProvider preLoginStatusProvider;  // 获取预取号信息
	public final LoginResultProvider loginResultProvider;          // 获取统一认证信息
	/**
	 * Last successful auth-page result; buildLoginParams reads its accessCode and authCode, so it
	 * must be assigned before that call.
	 */
	public CtLoginResult loginResult;
	public boolean initialized;  // 是否已授权初始化
	/**
	 * Kept so a later registration can unregister the previous callback; at most one from this
	 * instance is registered at a time.
	 */
	private ActivityLifecycle authPageCallbacks;

	public CtLoginImpl(String appId, String service) {
		this.appId = appId;
		this.service = service;
		preLoginStatusProvider = new CtPreLoginStatusProvider();
		loginResultProvider = new LoginResultProvider("tianyi", "4.5.9", service);
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public PreLoginStatus getPreLoginStatus() {
		return preLoginStatusProvider.getStatus();
	}

	/**
	 * 授权页恢复时扩展视图并同步协议勾选状态
	 */
	private void registerAuthPageCallbacks(Activity activity, LoginUiModel model) {
		// Removing the old callback first keeps repeated logins from stacking callbacks that would
		// each attach the extend views again.
		if (authPageCallbacks != null) {
			activity.getApplication().unregisterActivityLifecycleCallbacks(authPageCallbacks);
		}
		authPageCallbacks = new ActivityLifecycle() {
			// -1：尚未记录；1：暂停时协议未勾选；0：暂停时协议已勾选
			public int privacyState = -1;

			@Override
			public void onActivityPaused(Activity activity) {
				// Matched by class name because the activity belongs to the SDK; every other
				// activity is ignored.
				if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
					CompoundButton button = (CheckBox) activity.findViewById(Res.id("ct_auth_privacy_checkbox"));
					if (button != null) {
						// Recording the state at pause means a later resume, such as returning
						// from the privacy webview, does not overwrite the user's choice.
						privacyState = !button.isChecked() ? 1 : 0;
					}
				}
			}

			@Override
			public void onActivityResumed(Activity resumedActivity) {
				if (resumedActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
					// Runs on every resume of the auth page, not just the first.
					ViewExtender.attach(resumedActivity, model.getExtendViews());
					CompoundButton button = (CheckBox) resumedActivity.findViewById(Res.id("ct_auth_privacy_checkbox"));
					// The model's default is applied only while privacyState is -1; once a pause
					// has recorded 0 or 1, the checkbox is left as the user set it.
					if (button != null && privacyState == -1) {
						button.setChecked(model.isPrivacyChecked());
					}
				}
			}
		};
		activity.getApplication().registerActivityLifecycleCallbacks(authPageCallbacks);
	}

	@Override
	public void preLogin(ClientConfig config, OnResultListener listener) {
		// All of ctKey, ctSecret and ctApi must be non-empty; otherwise the listener gets code 180
		// and neither the SDK nor the pre-fetch is started.
		if (TextUtils.isEmpty(config.ctKey()) || TextUtils.isEmpty(config.ctSecret()) || TextUtils.isEmpty(config.ctApi())) {
			listener.onResult(180L, Res.getString(Res.string("thee_login_error_config_miss")));
			return;
		}
		this.appKey = config.ctKey();
		// Must come after the appKey assignment because initSdk reads that field.
		initSdk(config);
		preLoginStatusProvider.preLogin(appKey, service, listener);
		loginResultProvider.setToken(appKey);
	}

	public final void initSdk(ClientConfig config) {
		CtAuth.getInstance().init(AlContext.appContext(), appKey, config.ctSecret(), AlContext.options().debuggable);
		initialized = true;
		AlLog.d("====== 1.2 Init 3rd service: %s ======", getAppId() + ", " + isInitialized());
	}

	@Override
	public void checkPreLogin(OnResultListener listener) {
		// Without initialisation the listener gets 80103 and no pre-fetch is attempted.
		if (isInitialized()) {
			preLoginStatusProvider.obtainStatus((result) -> {
				listener.onResult(result.code(), result.message());
			});
			return;
		}
		listener.onResult(80103L, Res.getString(Res.string("thee_login_error_not_init")));
	}

	/**
	 * 1. 初始化SDK -> 预取号 -> 启动授权页
	 * 2. 授权页回调 -> 1键登录 -> 监听回调
	 */
	@Override
	public void login(Activity activity, ClientConfig config, LoginUiModel model, OnLoginFinishedListener listener) {
		// Initialises the SDK here when preLogin has not already done so.
		if (!initialized) {
			initSdk(config);
			AlLog.d("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
		}
		preLoginStatusProvider.obtainStatus((result) -> {
			if (result.success()) {
				// Stored before the page opens because the page callback reads apiUrl.
				this.apiUrl = config.ctApi();
				openAuthPage(activity, model);
			} else {
				// 预取号失败
				LoginContext.notifyFailure(listener, result.code(), result.message());
			}
		});
	}

	public final void openAuthPage(Activity activity, LoginUiModel model) {
		// The callback reports to the listener held by LoginContext, not to the listener passed to
		// login.
		OnLoginFinishedListener listener = LoginContext.getInstance().getListenerOrDefault();
		CtUiAssemble uiAssemble = new CtUiAssemble(activity.getLayoutInflater());
		AlLog.d("====== 3.2 CtUnion use 3rd service...");
		MNC.showP3rdAndMNC(Res.string("thee_login_3rd_ct"));
		// 授权页恢复时扩展视图并同步协议勾选状态
		registerAuthPageCallbacks(activity, model);
		AuthViewConfig viewConfig = uiAssemble.buildViewConfig(model);
		// 打开授权页
		CtAuth.getInstance().openAuthActivity(activity, uiAssemble.buildPageConfig(model), viewConfig, json -> {
			CtLoginResult lg = CtLoginResult.parse(json);
			// 授权页登录回调
			AlLog.d("====== 3.3 CtUnion callback: %s", lg.isSuccess());
			AlLog.v("****** 3.3 CtUnion callback: %s", json);
			if (lg.isSuccess()) {
				loginResult = lg;
				// The extra params are copied into a new HashMap so buildLoginParams can add
				// fields without changing the model's map.
				loginResultProvider.exchangeToken(apiUrl, buildLoginParams(new HashMap<>(model.getExtraParams())), listener);
			} else {
				LoginContext.notifyFailure(listener, lg.getCode(), lg.getMessage());
			}
			// Both success and failure finish the page and clear the pre-fetch, so the next login
			// starts with no cached status.
			CtAuth.getInstance().finishAuthActivity();
			preLoginStatusProvider.clear();
		});
	}

	private Map<String, String> buildLoginParams(Map<String, String> params) {
		// 天翼参数
		params.put("accessCode", loginResult.accessCode);
		params.put("authCode", loginResult.authCode);
		// 签名参数
		Client client = LoginContext.getInstance().getClient();
		String clientId = client.getClientId();
		params.put("clientId", clientId);
		String channel = client.getChannel();
		params.put("channel", channel);
		String packageName = App.packageName();
		params.put("packageName", packageName);
		String signature = App.certMd5();
		params.put("appSign", signature);
		params.put("service", service);
		// 签名
		String sign = Api.sign(new String[]{loginResult.accessCode, signature, loginResult.authCode, channel, clientId, packageName, service});
		params.put("sign", sign);
		return params;
	}


}
