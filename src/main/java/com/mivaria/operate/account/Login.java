/*
 * Singleton that runs the SDK login and gives each request's TheeDataListener its result. login()
 * answers overlapping or already-satisfied requests at once. Otherwise it sets the login-on flag
 * and listener, then picks one path: restore a stashed temporary user, silent login on a ready
 * device, validate a saved token, automatic login on a fresh provider, or the protocol check
 * followed by the quick login page. Asynchronous steps post result codes through sendResultMessage
 * to one main-thread Handler. Results reaching onLoginResult go through dispatchResult, which
 * clears the flag and detaches the listener. ensureHandler must run before anything posts a
 * message.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.BaseLoginDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.silent.SilentLoginConditions;
import com.mivaria.operate.account.silent.SilentLoginImpl;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.account.userinfo.UserTemporarilyProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.PopupInfo;
import com.mivaria.operate.protocol.ProtocolModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.persist.SdkSerialize;

public class Login{
    // config key
    public static final String KEY_LOGIN_SOURCE_KEY = "KEY_LOGIN_SOURCE";

    public static final String KEY_APP_LOGIN_SOURCE_KEY = "KEY_APP_LOGIN_SOURCE";

    public static final String KEY_PACKAGE_LOGIN_SOURCE_KEY = "KEY_PACKAGE_LOGIN_SOURCE";

    public static final String KEY_STORAGE_LOGIN_SOURCE_KEY = "KEY_STORAGE_LOGIN_SOURCE";

    public static final String KEY_MOBILE_LOGIN_SOURCE_KEY = "KEY_MOBILE_LOGIN_SOURCE";

    public static final String KEY_PASSWORD_LOGIN_SOURCE_KEY = "KEY_PASSWORD_LOGIN_SOURCE";

    public static final String KEY_QUICK_LOGIN_SOURCE_KEY = "KEY_QUICK_LOGIN_SOURCE";

    public static final String KEY_AUTO_APP_LOGIN_SOURCE_KEY = "KEY_AUTO_APP_LOGIN_SOURCE";

    public static final String KEY_AUTO_LOGIN_SOURCE_KEY = "KEY_AUTO_LOGIN_SOURCE";

    public static final Login instance = new Login();

    public static Login getInstance() {
        return instance;
    }

    // 主线程消息循环
    public Handler messageHandler;

    // 登录中
    public boolean loginOn;

    // 登录结果监听器
    public TheeDataListener<TheeUser> listener;

    // 是否解除绑定监听器
    public boolean listenerDetached;

    // 处理者使用的当前登录页面与监听器
    private Activity handlerContext;

    /**
     * The handler reads this field and handlerContext when a message arrives, not when the handler
     * was built. ensureHandler overwrites both on every login, so the single long-lived handler
     * serves the latest request.
     */
    private TheeDataListener<TheeUser> handlerListener;

    // 登出
    public void logout() {
        //关闭登录中状态
        setLoginOn(false);
        //清空所有存储的用户
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        provider.clear();
        provider.notifyLogout();
        //触发防沉迷下线
        OperateProvider.getInstance().getAntiPresenter().offline();
        Activity hostActivity = OperateProvider.getInstance().getActivity();
        //关闭登录弹窗
        BaseLoginDialog.sendCloseBroadcast(hostActivity);
        //关闭个人中心
        UserCenterNewHandler.dismissUserCenter(hostActivity);
        //清空临时用户信息
        OperateProvider.getInstance().getTempUserProvider().clear();
        //通知云游戏
        CloudGameAccountCallback.notifyLogout();
        //通知监听回调
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        // Unlike roleLogout, full logout also closes the login dialog and resets the init-done
        // flag on the provider.
        OperateProvider.getInstance().setInitDone(false);
    }

    // 登录监听设置
    public final void setListener(TheeDataListener<TheeUser> listener) {
        // Reattaching clears the detached flag so that dispatchResult delivers again; the flag and
        // the field must change together.
        listenerDetached = false;
        this.listener = listener;
    }

    // 登录结果
    public void onLoginResult(AlResult<Void> result) {
        //外部提示
        if (result.success()) {
            //登录成功，启动提示框提示处理
            PopupInfo.showPopup();
        }
        // Failures skip the popup but still pass through dispatchResult, which is where the
        // login-on flag is reset.
        dispatchResult(result);
    }

    // 临时用户
    public final boolean restoreTemporaryUser() {
        UserTemporarilyProvider tmpProvider = OperateProvider.getInstance().getTempUserProvider();
        if (tmpProvider.hasTemporaryUser()) {
            //临时用户信息补全
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            // The three stashed pieces are copied into the live provider before success is
            // reported, because dispatchResult builds the returned TheeUser from the live
            // provider's user info.
            userProvider.setLoginEntity(tmpProvider.getLoginEntity());
            userProvider.setPlatformUserInfo(tmpProvider.getPlatformUserInfo());
            userProvider.setUserInfo(tmpProvider.getUserInfo());
            //校验该用户
            onLoginResult(AlResult.OK);
            return true;
        }
        return false;
    }

    // 分发结果
    public final void dispatchResult(AlResult<Void> orig) {
        // Returns silently when no request is waiting, so any later result for a request that was
        // already answered is dropped.
        if (listenerDetached || listener == null) {
            return;
        }
        // Kept in a local because clearListener nulls the field before the callback runs.
        TheeDataListener<TheeUser> rawListener = listener;
        if (orig.success()) {
            clearListener();
            UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
            // On success the live provider must hold user info, since its account and token make
            // up the returned TheeUser.
            TheeUser user = new TheeUser(userInfo.getAccount(), userInfo.getToken());
            // The listener is detached and the flag cleared before the callback, so a login() call
            // made from inside the callback is not rejected as still in progress. Login
            // notification and reporting come after the caller has been told.
            setLoginOn(false);
            rawListener.onResult(true, 0, orig.message(), user);
            OperateProvider.getInstance().getUserProvider().notifyLogin();
            //上报登录成功
            EventReport.reportLoginSuccess();
            //上报异业联运的事件
            DistReporter.reportLaunchEvents();
        } else {
            setLoginOn(false);
            clearListener();
            // A failure passes back the result's own code and message with an empty TheeUser.
            rawListener.onResult(false, orig.code(), orig.message(), new TheeUser());
        }
    }

    /**
     * Lighter than logout: it resets only user info and leaves the login dialog and the init flag
     * alone. It still drops any stashed temporary user and fires every logout callback.
     */
    public void roleLogout() {
        //关闭登录中状态
        setLoginOn(false);
        //清空所有存储的用户
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        provider.resetUserInfo();
        provider.notifyLogout();
        //触发防沉迷下线
        OperateProvider.getInstance().getAntiPresenter().offline();
        //关闭个人中心
        UserCenterNewHandler.dismissUserCenter(OperateProvider.getInstance().getActivity());
        //清空临时用户信息
        OperateProvider.getInstance().getTempUserProvider().clear();
        //通知云游戏
        CloudGameAccountCallback.notifyLogout();
        //通知通告SDK对外接口已登出
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
    }

    // 自动登录
    public final void autoLogin() {
        LoginEntity entityLocal = SdkSerialize.deserialize(LoginEntity.class);
        if (TextUtils.isEmpty(entityLocal.getToken())) {
            //无登录信息需要登录，进入静默登录
            SilentLoginConditions conditions = new SilentLoginConditions();
            if (conditions.isSatisfied()) {
                new SilentLoginImpl().start3(conditions);
            } else {
                // Code 3 reaches the handler's fallback branch. If the device is ready it is
                // reported as a failure; otherwise the protocol check and quick login page follow.
                sendResultMessage(new AlResult<Void>(3, false, Res.string("thee_ope_account_validate_login_failure")));
            }
        } else {
            //重新登录
            EventId.EventAttribute.autoLoginEventId = Res.getString(Res.string("thee_ope_event_id_login_auto_login"));
            // The presenter holds one listener, so this replaces any earlier one, including the
            // onLoginResult listener set by loginWithToken. Every outcome is posted through
            // sendResultMessage, never reported directly.
            LoginPresenter.getInstance().setListener(result -> {
                if (result.success()) {
                    //无误，主线程返回登录结果
                    sendResultMessage(result);
                } else {
                    // Code 5 clears stored users and is rewritten as code 1. The handler reports
                    // code 1 as a plain failure carrying the presenter's message, with no retry.
                    if (result.code() == 5) {
                        OperateProvider.getInstance().getUserProvider().clear();
                        sendResultMessage(new AlResult<Void>(1, false, result.message()));
                    } else {
                        // Any other failure clears stored users and falls back to silent login. If
                        // silent login is not allowed, the original result is posted, and its code
                        // picks the handler branch.
                        OperateProvider.getInstance().getUserProvider().clear();
                        SilentLoginConditions conditions = new SilentLoginConditions();
                        if (conditions.isSatisfied()) {
                            new SilentLoginImpl().start3(conditions);
                        } else {
                            sendResultMessage(result);
                        }
                    }
                }
            });
            LoginPresenter.getInstance().autoLogin(entityLocal.getToken());
        }
    }

    // 处理者
    public final void ensureHandler(Activity context, TheeDataListener<TheeUser> orig) {
        // Context and listener are replaced on every call, but the handler is built only once per
        // process.
        handlerContext = context;
        handlerListener = orig;
        if (messageHandler == null) {
            messageHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    // what carries the AlResult code: 0 means success, 1 a failure whose message
                    // is in obj, and any other value takes the fallback below.
                    final int code = message.what;
                    if (code == 0) {
                        onLoginResult(AlResult.OK);
                    } else if (code == 1) {
                        onLoginResult(new AlResult<Void>(1, false, (String) message.obj));
                    } else {
                        if (OperateProvider.getInstance().isDeviceReady()) {
                            //设备级登录不进行重新登录验证
                            onLoginResult(new AlResult<Void>(3, false, Res.string("thee_ope_account_validate_login_failure")));
                        } else {
                            EventId.EventAttribute.policyDefaultLoginEventId = Res.getString(Res.string("thee_ope_event_id_policy_default_login"));
                            //启动验证所有协议，并进入登录
                            Activity hostActivity = handlerContext;
                            TheeDataListener<TheeUser> hostListener = handlerListener;
                            ProtocolModel.checkLoginProtocol(hostActivity, protocolResult -> {
                                //协议验证完成，回显协议验证结果
                                if (protocolResult.success()) {
                                    //协议验证完成
                                    showLoginPage(hostActivity);
                                } else if (protocolResult.code() == 5) {//协议验证失败
                                    // Code 5 from the protocol check shows the quick login prompt
                                    // instead of reporting a result to the caller.
                                    ApiMain.showQuickLoginPrompt(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_cloud_quick_trace_protocol"), Res.string("thee_ope_cloud_quick_from_protocol_aborted"), Res.string("thee_ope_cloud_quick_prompt_protocol"));
                                } else {//无法进行登录验证
                                    // Other protocol failures reset the flag and report code 1
                                    // straight to the captured listener, not through
                                    // dispatchResult.
                                    setLoginOn(false);
                                    hostListener.onResult(false, 1, protocolResult.message(), new TheeUser());
                                }
                            });
                        }
                    }
                }
            };
        }
    }

    // 登录
    public void login(Activity context, TheeDataListener<TheeUser> listener) {
        // 避免重复登录
        if (rejectIfLoggingIn(listener)) {
            return;
        }
        // 避免重复登录
        if (notifyIfLoggedIn(listener)) {
            return;
        }
        // The flag, listener and handler must be set before any path below, since each path may
        // report synchronously through onLoginResult or post to the handler.
        setLoginOn(true);
        setListener(listener);
        ensureHandler(context, listener);
        // 临时用户缓存
        if (restoreTemporaryUser()) {
            return;
        }
        // A ready device goes to silent vending login, with no token or protocol check.
        if (OperateProvider.getInstance().isDeviceReady()) {
            //进入静默登录
            SilentLoginImpl impl = new SilentLoginImpl();
            impl.startLoginVending();
            return;
        }
        // token登录
        if (!loginWithToken(context)) {
            // 初始化
            if (!OperateProvider.getInstance().isReady()) {
                // 空登录
                autoLogin();
                // 初始化
                OperateProvider.getInstance().markReady();
                // markReady runs as soon as autoLogin has started, not when it finishes. So only
                // the first tokenless login on a fresh provider takes the automatic path, and
                // later ones go to the protocol check.
                return;
            }
            // 隐私策略
            loginWithProtocol(context, listener);
        }
    }

    // 结果分发
    public void sendResultMessage(AlResult<Void> orig) {
        // The code becomes message.what and the message text becomes obj. This requires
        // ensureHandler to have run, because messageHandler stays null until then.
        Message m = Message.obtain();
        m.what = orig.code();
        m.obj = orig.message();
        messageHandler.sendMessage(m);
    }

    // 设置登录中
    public final void setLoginOn(boolean loginOn) {
        this.loginOn = loginOn;
    }

    // 清除监听
    public final void clearListener() {
        // setListener is the only shown way to reattach after this.
        listenerDetached = true;
        listener = null;
    }

    // 用户
    public void setUserInfo(UserInfoEntity userInfo) {
        //更新用户信息
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        // The new user is made live briefly so that the stash below can pair it with the current
        // login entity and platform info.
        userProvider.setUserInfo(userInfo);
        //将该用户存入新临时信息池
        UserTemporarilyProvider tmpProvider = OperateProvider.getInstance().getTempUserProvider();
        tmpProvider.setLoginEntity(userProvider.getLoginEntity());
        tmpProvider.setPlatformUserInfo(userProvider.getPlatformUserInfo());
        tmpProvider.setUserInfo(userInfo);
        //关闭登录中状态
        setLoginOn(false);
        //清空所有存储的用户
        userProvider.reset();
        // The live session is then reset and the logout notifications fire, but the temporary
        // provider is kept. The next login() therefore restores this user through
        // restoreTemporaryUser and reports success.
        userProvider.notifyLogout();
        //触发防沉迷下线
        OperateProvider.getInstance().getAntiPresenter().offline();
        //关闭个人中心
        UserCenterNewHandler.dismissUserCenter(OperateProvider.getInstance().getActivity());
        //通知云游戏
        CloudGameAccountCallback.notifyLogout();
        //通知通告SDK对外接口已登出
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
    }

    /**
     * 拒绝登录中的登录请求
     * @param listener 登录监听器
     * @return true拒绝此次登录，false接受登录
     */
    public final boolean rejectIfLoggingIn(TheeDataListener<TheeUser> listener) {
        if (loginOn) {
            // Code 2 answers only the new listener; the request in progress keeps its own
            // listener.
            listener.onResult(false, 2, Res.getString(Res.string("thee_ope_account_login_on")), new TheeUser());
            return true;
        }
        return false;
    }

    /**
     * 保留已经登录的用户
     * @param listener 登录监听器
     * @return true保留登录用户，false需要登录
     */
    public static boolean notifyIfLoggedIn(TheeDataListener<TheeUser> listener) {
        // Answers success with code 0 and the stored account and token, and notifies the provider.
        // It leaves the login-on flag and the stored listener untouched.
        if (TheeOperate.isLogin()) {
            UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
            TheeUser user = new TheeUser(userInfo.getAccount(), userInfo.getToken());
            OperateProvider.getInstance().getUserProvider().notifyLogin();
            listener.onResult(true, 0, Res.getString(Res.string("thee_ope_account_login_success")), user);
            return true;
        }
        return false;
    }

    public final boolean loginWithToken(Activity context) {
        //token登录
        String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
        if (!TextUtils.isEmpty(token)) {
            // The progress dialog is handed to the presenter's anti-addiction check. onLoginResult
            // is set as the presenter's listener first, so returning true means the result arrives
            // there later.
            ProgressDialog progressDialog = ProgressDialog.show(context, Res.string("thee_ope_loading"));
            progressDialog.show();

            LoginPresenter presenter = LoginPresenter.getInstance();
            presenter.setListener(this::onLoginResult);
            presenter.setCurrentAccount(token);
            presenter.checkAntiAddiction(progressDialog);
            return true;
        } else {
            //放到协议验证完后处理
            return false;
        }
    }

    // 登录
    public void showLoginPage(Activity context) {
        // Reached both from the handler fallback and from loginWithProtocol after a successful
        // protocol check.
        LoginPresenter.getInstance().startQuickLogin(context);
    }

    // 尚未登录
    public final void loginWithProtocol(Activity context, TheeDataListener<TheeUser> listener) {
        // Same three protocol branches as the handler fallback, but failures report code 1 to the
        // listener passed in here.
        EventId.EventAttribute.policyDefaultLoginEventId = Res.getString(Res.string("thee_ope_event_id_policy_default_login"));
        //启动验证所有协议，并进入登录
        Activity hostActivity = context;
        ProtocolModel.checkLoginProtocol(hostActivity, protocolResult -> {
            //协议验证完成，回显协议验证结果
            if (protocolResult.success()) {
                //协议验证完成
                showLoginPage(hostActivity);
            } else if (protocolResult.code() == 5) {//协议验证失败
                ApiMain.showQuickLoginPrompt(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_cloud_quick_trace_protocol"), Res.string("thee_ope_cloud_quick_from_protocol_aborted"), Res.string("thee_ope_cloud_quick_prompt_protocol"));
            } else {//无法进行登录验证
                setLoginOn(false);
                listener.onResult(false, 1, protocolResult.message(), new TheeUser());
            }
        });
    }
}
