/*
 * Wraps the login and account HTTP endpoints. Endpoint URLs are resolved once into static fields.
 * Each method starts from the provider's common parameter map, adds its own fields and sends a
 * POST or GET through Request, which passes the parsed model or raw Response to the listener. Most
 * calls also send the mudid header, and calls that carry a token send it as MTOKEN. fetchLoginCode
 * and verifyMobileCode handle the response themselves, and verifyMobileCode stores a returned
 * verification token before reporting.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.CpuModelProvider;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountslector.AccountTipsModel;
import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.account.accountslector.CreateAccountModel;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
    /**
     * These are static finals, so each URL is built when the class is first loaded and later
     * changes to ApiProvider's base addresses are not seen.
     */
    public static final String smsSendApi = buildPassportUrl("sms-send");
    public static final String smsLoginApi = buildPassportUrl("sms-login");
    public static final String clientGrantApi = buildPassportUrl("client-grant");
    public static final String passwordLoginApi = buildPassportUrl("password-login");
    public static final String onekeyLoginApi = buildPassportUrl("onekey-login");
    public static final String gameAccountsApi = buildPassportUrl("game-accounts");
    public static final String userDetailApi = ApiProvider.getBaseUrl("info", "user-detail");
    public static final String gameLoginApi = buildPassportUrl("game-login");
    public static final String gameCreateApi = buildPassportUrl("game-create");
    public static final String clientLoginApi = buildPassportUrl("client-login");
    public static final String gameSetDefaultApi = buildPassportUrl("game-setDefault");
    public static final String clientCodeApi = buildPassportUrl("client-code");
    public static final String passwordVerifyApi = buildPassportUrl("password-verify");
    public static final String passwordResetApi = buildPassportUrl("password-reset");
    /**
     * Built by concatenation with configBaseUrl rather than through getBaseUrl; the dialog lookup
     * and the account-tips lookup both post to it.
     */
    public static final String labelSingleApi = ApiProvider.configBaseUrl + "label-single";

    /**
     * All passport endpoints above share the passport section passed to getBaseUrl.
     */
    public static String buildPassportUrl(final String path) {
        return ApiProvider.getBaseUrl("passport", path);
    }

    /**
     * 密码登录
     *
     * @param account  账号
     * @param password 密码
     * @param token    验证Token
     * @param listener 监听回调
     */
    public void loginByPassword(final String account, final String password, final String token, final AlListener<LoginEntity> listener) {
        // The common parameters come first, and the per-call fields below are added on top of
        // them.
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        parameters.put("username", account);
        parameters.put("password", password);
        // TextUtils.isEmpty treats null and "" alike, so either one omits the token field.
        if (!TextUtils.isEmpty(token)) {
            parameters.put("token", token);
        }
        Request.post()
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(passwordLoginApi)
                .body(parameters)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 一键登录
     *
     * @param uid         uid
     * @param accessToken access_token
     * @param listener    监听回调
     */
    public void loginByOneKey(final String uid, final String accessToken, final AlListener<LoginEntity> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        parameters.put("uid", uid);
        parameters.put("access_token", accessToken);
        // Same body fields as loginByClientGrant, but posted to onekeyLoginApi.
        Request.post()
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(onekeyLoginApi)
                .body(parameters)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 手机号登录
     *
     * @param phone    手机号
     * @param smsCode  短信验证码
     * @param listener 监听回调
     */
    public void loginBySms(final String phone, final String smsCode, final AlListener<LoginEntity> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        parameters.put("mobile", phone);
        parameters.put("code", smsCode);
        Request.post()
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(smsLoginApi)
                .body(parameters)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 发送验证码
     *
     * @param phone    手机号
     * @param listener 监听回调
     */
    public void sendSmsCode(final String phone, final AlListener<SmsModel> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        parameters.put("mobile", phone);
        // Parsed into SmsModel rather than LoginEntity.
        Request.post()
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(smsSendApi)
                .body(parameters)
                .execute(SmsModel.class, listener);
    }

    /**
     * 用于获取登录弹窗数据
     *
     * @param oneKeyEnable 是否启用一键登录
     * @param listener     监听回调
     */
    public void fetchLoginDialog(final boolean oneKeyEnable, final AlListener<LoginDialogEntity> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        // The key selects which label configuration the server returns; the operator type is
        // turned into text, and the boolean becomes "1" or "0".
        parameters.put("key", "sdk_popup_login_new");
        parameters.put("operator_type", LoginNonPassword.getInstance().getOperatorType() + "");
        parameters.put("one_key_enable", oneKeyEnable ? "1" : "0");
        // This request carries no mudid header.
        Request.post().api(labelSingleApi).body(parameters).execute(LoginDialogEntity.class, listener);
    }

    /**
     * 游戏账号登录
     *
     * @param authorization MTOKEN
     * @param account       账号
     * @param listener      监听回调
     */
    public void fetchGameUserInfo(final String authorization, final String account, final AlListener<UserInfoEntity> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        // Only account is added here; unlike the login calls, no game_key is sent.
        parameters.put("account", account);
        Request.post().
                header("MTOKEN", authorization)
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(gameLoginApi)
                .body(parameters)
                .execute(UserInfoEntity.class, listener);
    }

    /**
     * 客户端授权登录
     *
     * @param uid         uid
     * @param accessToken access_token
     * @param listener    监听回调
     */
    public void loginByClientGrant(final String uid, final String accessToken, final AlListener<LoginEntity> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        parameters.put("uid", uid);
        parameters.put("access_token", accessToken);
        Request.post().header("mudid", OperateProvider.getInstance().getUdid())
                .api(clientGrantApi)
                .body(parameters)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 获取客户端登录code
     *
     * @param mTokenOrUid 登录Token
     * @param listener    监听回调
     */
    public void fetchLoginCode(final String mTokenOrUid, final AlListener<String> listener) {
        // Proceeds only when the clientCodeLogin switch is on and the provider reports offline; in
        // every other case it returns at once.
        if (!OperateProvider.getInstance().getConfigModel().switches.clientCodeLogin || !OperateProvider.getInstance().isOffline()) {
            return;
        }
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        // way is fixed at 3 here, while loginByClientCode takes it from its caller.
        parameters.put("way", "3");
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("udid", OperateProvider.getInstance().getUdid());
            Activity activity = OperateProvider.getInstance().getActivity();
            // The screen value is width x height in portrait and swapped in landscape: if
            // getRealWidth gives 1080 and getRealHeight gives 2400, portrait sends "1080x2400" and
            // landscape sends "2400x1080".
            infoJson.put("screen", TheeOperate.getOptions().isPortrait() ? Res.getRealWidth(activity) + "x" + Res.getRealHeight(activity) : Res.getRealHeight(activity) + "x" + Res.getRealWidth(activity));
            infoJson.put("model", Device.Model);
            infoJson.put("cpu_model", CpuModelProvider.getCpuModel());
        } catch (JSONException ignored) {
        }
        // A JSONException leaves infoJson with only the fields added before it, and that partial
        // object is still sent.
        parameters.put("device_info", infoJson.toString());
        // The token travels both in the body and in the MTOKEN header.
        parameters.put("MTOKEN", mTokenOrUid);
        Request.post().header("MTOKEN", mTokenOrUid)
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(clientCodeApi)
                .body(parameters)
                .execute(model -> {
                    // The listener is reached only for a successful response that has a result
                    // object; it gets AlResult.OK and the code string, which optString turns into
                    // "" when the field is absent.
                    if (model.success()) {
                        JSONObject resultRoot = model.data().json().optJSONObject("result");
                        if (resultRoot != null) {
                            listener.onFinished(new AlResult<>(AlResult.OK, resultRoot.optString("code")));
                        }
                    }
                });
    }

    /**
     * 获取平台用户信息
     *
     * @param mToken   MTOKEN
     * @param listener 监听回调
     */
    public void fetchPlatformUserInfo(final String mToken, final AlListener<PlatformUserInfoEntity> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        // User details come from the info base URL rather than the passport one.
        Request.get()
                .header("MTOKEN", mToken)
                .header("mudid", OperateProvider.getInstance().getUdid())
                .body(parameters)
                .api(userDetailApi)
                .execute(PlatformUserInfoEntity.class, listener);
    }

    /**
     * 通过客户端code登录
     *
     * @param way      登录方式
     * @param code     code
     * @param listener 监听回调
     */
    public void loginByClientCode(final String way, final String code, final AlListener<LoginEntity> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        parameters.put("way", way);
        parameters.put("code", code);
        // The device info is built the same way as in fetchLoginCode, including the
        // orientation-dependent screen string.
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("udid", OperateProvider.getInstance().getUdid());
            Activity activity = OperateProvider.getInstance().getActivity();
            infoJson.put("screen", TheeOperate.getOptions().isPortrait() ?
                    Res.getRealWidth(activity) + "x" + Res.getRealHeight(activity) :
                    Res.getRealHeight(activity) + "x" + Res.getRealWidth(activity));
            infoJson.put("model", Device.Model);
            infoJson.put("cpu_model", CpuModelProvider.getCpuModel());
        } catch (JSONException ignored) {
        }
        parameters.put("device_info", infoJson.toString());
        Request.post().header("mudid", OperateProvider.getInstance().getUdid())
                .body(parameters)
                .api(clientLoginApi)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 创建游戏账号
     *
     * @param mToken   MTOKEN
     * @param listener 回调监听
     */
    public void createGameAccount(final String mToken, final AlListener<CreateAccountModel> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        Request.post().header("MTOKEN", mToken)
                .header("mudid", OperateProvider.getInstance().getUdid())
                .body(parameters)
                .api(gameCreateApi)
                .execute(CreateAccountModel.class, listener);
    }

    /**
     * 获取账号提示
     *
     * @param listener 监听回调
     */
    public void fetchAccountTips(final AlListener<AccountTipsModel> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        // Same label endpoint as fetchLoginDialog, with a different key.
        parameters.put("key", "sdk_popup_maxsub");
        Request.post().api(labelSingleApi).body(parameters).execute(AccountTipsModel.class, listener);
    }

    /**
     * 获取游戏子账号信息
     *
     * @param mToken   mToken
     * @param listener 监听回调
     */
    public void fetchGameAccounts(final String mToken, final AlListener<AccountsModel> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        // mToken is sent both as a parameter and as the MTOKEN header.
        parameters.put("MTOKEN", mToken);
        Request.get().header("MTOKEN", mToken)
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(gameAccountsApi)
                .body(parameters)
                .execute(AccountsModel.class, listener);
    }

    /**
     * 设置默认子账号
     *
     * @param token     mToken
     * @param accountId 子账号ID
     * @param isCancel  是否取消
     * @param listener  监听回调
     */
    public void updateDefaultAccount(final String token, final String accountId, final boolean isCancel, final AlListener<Response> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("accountId", accountId);
        // Without isCancel no action field is sent at all.
        if (isCancel) {
            parameters.put("action", "cancel");
        }
        Request.post().header("MTOKEN", token)
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(gameSetDefaultApi)
                .body(parameters)
                .execute(listener);
    }

    /**
     * 验证手机号验证码
     *
     * @param phone    手机号
     * @param action   操作
     * @param source   来源
     * @param code     手机验证码
     * @param listener 监听回调
     */
    public void verifyMobileCode(final String phone, final String action, final String source, final String code, final AlListener<Response> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("mobile", phone);
        parameters.put("action", action);
        parameters.put("source", source);
        // code is optional, so the same call works with or without a verification code.
        if (!TextUtils.isEmpty(code)) {
            parameters.put("code", code);
        }
        Request.post()
                .header("mudid", OperateProvider.getInstance().getUdid())
                .api(passwordVerifyApi)
                .body(parameters)
                .execute(model -> {
                    // The token is handled only for a successful response with JSON code 0 and a
                    // non-empty result.token. Every path still ends in exactly one listener call
                    // with the unchanged model.
                    if (model.success()) {
                        JSONObject responseJson = model.data().json();
                        if (responseJson.optInt("code") == 0) {
                            JSONObject resultJson = responseJson.optJSONObject("result");
                            if (resultJson == null) {
                                listener.onFinished(model);
                                return;
                            }
                            String exToken = resultJson.optString("token");
                            if (TextUtils.isEmpty(exToken)) {
                                listener.onFinished(model);
                                return;
                            }
                            // The token is written to a file named from the MD5 of the phone plus
                            // verifyFileName, and is also handed to the presenter for this phone.
                            StorageUtils.saveCodeFile(Sign.md5(phone) + StorageUtils.verifyFileName, exToken);
                            LoginPresenter.getInstance().saveDeviceVerifyToken(phone, exToken);
                        }
                    }
                    listener.onFinished(model);
                });
    }

    /**
     * 密码重置
     *
     * @param phone    手机号
     * @param token    验证Token
     * @param password 新密码
     * @param listener 监听回调
     */
    public void resetPassword(final String phone, final String token, final String password, final AlListener<Response> listener) {
        ChainedMap<String, String> parameters = OperateProvider.getInstance().getParams();
        parameters.put("mobile", phone);
        parameters.put("password", password);
        parameters.put("game_key", TheeOperate.getOptions().getGameId());
        // The body carries the token only when it is non-empty.
        if (!TextUtils.isEmpty(token)) {
            parameters.put("token", token);
        }
        Request.post().header("MTOKEN", token)
                .api(passwordResetApi)
                .body(parameters)
                .execute(listener);
    }


}
