/*
 * Static entry points for the account module. Login, role logout, logout and saving a user are
 * forwarded to the Login singleton. Cancelling a login asks LoginPresenter to check the account
 * login. The logged-in test reads the shared UserProvider directly.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

/**
 * 用户模块API
 */
public class ApiAccount {

    // 登录
    public static void login(Activity context, TheeDataListener<TheeUser> listener) {
        //登录
        AlLog.v("doLogin");
        Login.getInstance().login(context, listener);
    }

    // 角色退出登录
    public static void roleLogout() {
        //角色退出登录
        AlLog.v("doRoleLogout");
        Login.getInstance().roleLogout();
    }

    // 登录状态
    public static boolean isLoggedIn() {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = userProvider.getLoginEntity();
        PlatformUserInfoEntity userInfo = userProvider.getPlatformUserInfo();
        UserInfoEntity appInfo = userProvider.getUserInfo();
        // Counts as logged in only when four things are present: a login entity with a non-empty
        // token, platform user info, and app user info with its own non-empty token. A login
        // entity whose token is empty counts as logged out.
        return loginEntity != null && !TextUtils.isEmpty(loginEntity.getToken()) && userInfo != null && appInfo != null && !TextUtils.isEmpty(appInfo.getToken());
    }

    // 取消登录
    public static void cancelLogin() {
        LoginPresenter.getInstance().checkAccountLogin();
    }

    // 退出登录
    public static void logout() {
        AlLog.v("doLogout");
        Login.getInstance().logout();
    }

    // 存档用户
    public static void saveUserInfo(UserInfoEntity userInfoEntity) {
        // Login.setUserInfo stashes this user as a temporary user and then resets the live
        // session, so the next login call restores it.
        Login.getInstance().setUserInfo(userInfoEntity);
    }
}
