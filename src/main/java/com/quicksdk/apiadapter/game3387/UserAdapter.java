/*
 * Links the channel SDK's account session to QuickSDK. login reuses an existing channel session or
 * starts the channel login. Either path builds a UserInfo and hands it to Connect together with
 * the login notifier. The userInfo field is the only state: login or switch-account success sets
 * it, logoutSuccessed clears it, and getUserInfo returns it. logout only asks the channel to log
 * out, and success arrives later through the listener registered in SdkAdapter.init. Role reports
 * are mapped field by field onto the channel's role object, and their result is only logged.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IUserAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.net.Connect;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;

@SuppressWarnings("unused")
public class UserAdapter implements IUserAdapter {
    /**
     * Null until a login or switch-account success, and null again after logoutSuccessed.
     */
    private UserInfo userInfo = null;
    private String TAG = ActivityAdapter.TAG;

    public void silenceLogin(Activity activity) {

    }

    /**
     * login 登录
     * 已登录时直接调用 loginSuccessed，否则调用渠道登录，
     * 登录成功回调中调用 loginSuccessed，登录失败回调中调用 loginFailed
     *
     * @param activity activity
     */
    @Override
    public void login(final Activity activity) {
        Log.d(TAG, "login");
        try {
            // When the channel already holds a session, its current user is reused and the channel
            // login is not called.
            if (!TheeOperate.isLogin()) {
                TheeOperate.login(activity, new TheeDataListener<TheeUser>() {
                    @Override
                    public void onResult(boolean success, int code, String message, TheeUser theeUser) {
                        if (success) {
                            // The channel account becomes the UID and the channel token becomes
                            // the token. The user name is always passed as empty text.
                            loginSuccessed(activity, theeUser.getAccount(), "", theeUser.getToken());
                        } else {
                            loginFailed("code : " + code + "\tmsg : " + message);
                        }
                    }
                });
            } else {
                TheeUser theeUser = TheeOperate.getUser();
                // Uses the same mapping as the callback path, so both routes build identical
                // UserInfo for one channel user.
                loginSuccessed(activity, theeUser.getAccount(), "", theeUser.getToken());
            }
        } catch (Exception e) {
            ExCollector.reportError(e, ExNode.LOGIN);
            loginFailed(e);
        }
    }


    /**
     * logout 退出登录
     * 成功由渠道的注销回调触发 logoutSuccessed，出错时调用 logoutFailed
     *
     * @param activity activity
     */
    @Override
    public void logout(final Activity activity) {
        Log.d(TAG, "logout");
        try {
            // No success notification is sent here; logoutSuccessed runs only when the channel
            // fires onLogout. Only an exception thrown by this call leads to logoutFailed.
            TheeOperate.logout();
        } catch (Exception e) {
            ExCollector.reportError(e, ExNode.LOGOUT);
            logoutFailed(e);
        }
    }

    /**
     * setGameRoleInfo 向渠道上报角色信息
     *
     * @param activity
     * @param gameRoleInfo
     */
    @SuppressWarnings("unused")
    @Override
    public void setGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo, boolean b) {
        Log.d(TAG, "setGameRoleInfo");

        // Nothing in this method catches exceptions, so a null gameRoleInfo throws straight to the
        // caller.
        CheckGameRoleInfo.setGameRoleInfo(gameRoleInfo);

        TheeRoleInfo roleInfo = new TheeRoleInfo();
        roleInfo.setServerId(gameRoleInfo.getServerID());
        roleInfo.setServerName(gameRoleInfo.getServerName());
        roleInfo.setRoleId(gameRoleInfo.getGameRoleID());
        roleInfo.setRoleName(gameRoleInfo.getGameRoleName());
        roleInfo.setRoleLevel(gameRoleInfo.getGameRoleLevel());
        // Role power goes into the CE field. Stage and recharge amount are always sent empty.
        roleInfo.setRoleCE(gameRoleInfo.getGameRolePower());
        roleInfo.setRoleStage("");
        roleInfo.setRoleRechargeAmount("");
        // The guild field receives the party role ID, not the party ID or the party name.
        roleInfo.setRoleGuild(gameRoleInfo.getPartyRoleId());
        TheeOperate.sendRoleInfo(roleInfo, new TheeListener() {
            @Override
            public void onResult(boolean success, int code, String message) {
                // The result is only logged, so a failed report produces no notifier call.
                Log.d(TAG, "onResult: " + success + "\tcode : " + code + "\tmsg : " + message);
            }
        });
    }

    /**
     * getUserInfo 获取用户信息
     *
     * @param activity
     * @return
     */
    @Override
    public UserInfo getUserInfo(Activity activity) {

        // Returns the cached object as it is, which means null before any login and after logout.
        return userInfo;
    }

    public void loginSuccessed(Activity activity, String UID, String userName, String userToken) {
        Log.d(TAG, "login successed");
        userInfo = new UserInfo();
        userInfo.setUID(UID);
        userInfo.setUserName(userName);
        userInfo.setToken(userToken);

        // A fresh UserInfo replaces any previous one before Connect is called. This method does
        // not call the login notifier itself.
        Connect.getInstance().login(activity, userInfo, QuickSDK.getInstance().getLoginNotifier());
    }

    public void loginFailed(Throwable throwable) {
        Log.e(TAG, "login failed");
        SdkAdapter.printThrowableInfo(throwable);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onFailed(throwable.getMessage(), "");
        }
    }

    public void loginFailed(String content) {
        Log.e(TAG, "login failed content："+content);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onFailed(content == null ? "" : content, "");
        }
    }

    public void loginCanceled() {
        Log.d(TAG, "login canceled");
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onCancel();
        }
    }

    public void switchAccountSuccessed(Activity activity, String UID, String userName, String userToken) {
        Log.d(TAG, "switchAccount successed");
        userInfo = new UserInfo();
        userInfo.setUID(UID);
        userInfo.setUserName(userName);
        userInfo.setToken(userToken);

        // Same as loginSuccessed, except that the switch-account notifier is handed to Connect.
        Connect.getInstance().login(activity, userInfo, QuickSDK.getInstance().getSwitchAccountNotifier());
    }

    public void switchAccountFailed(String content) {
        Log.e(TAG, "switchAccount failed content："+content);
        if (QuickSDK.getInstance().getSwitchAccountNotifier() != null) {
            QuickSDK.getInstance().getSwitchAccountNotifier().onFailed(content == null ? "" : content, "");
        }
    }

    public void switchAccountCanceled() {
        Log.d(TAG, "switchAccount canceled");
        if (QuickSDK.getInstance().getSwitchAccountNotifier() != null) {
            QuickSDK.getInstance().getSwitchAccountNotifier().onCancel();
        }
    }


    public void logoutSuccessed() {
        Log.d(TAG, "logout successed");
        // Cleared before the notifier fires, so a listener that calls getUserInfo already sees
        // null.
        userInfo = null;

        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onSuccess();
        }
    }

    public void logoutFailed(Throwable throwable) {
        Log.e(TAG, "logout failed");
        SdkAdapter.printThrowableInfo(throwable);
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onFailed(throwable.getMessage(), "");
        }
    }

    public void logoutFailed(String content) {
        Log.e(TAG, "logout failed content："+content);
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onFailed(content == null ? "" : content, "");
        }
    }

    public static UserAdapter getInstance() {
        return AdapterHolder.adapter;
    }

    private static class AdapterHolder {
        private static UserAdapter adapter = new UserAdapter();
    }
}
