/*
 * Holds a user across a role switch so the next login can restore it without asking again. The
 * three parts are set separately; hasTemporaryUser needs the login entity and the user info, and
 * clear drops all three.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * 切换角色时暂存的用户，下次登录时直接恢复
 */
public class UserTemporarilyProvider {
    private LoginEntity loginEntity;
    private PlatformUserInfoEntity platformUserInfo;
    private UserInfoEntity userInfo;

    public UserTemporarilyProvider() {
    }

    public boolean hasTemporaryUser() {
        // The platform user info is not checked, so it may still be null when this returns true.
        return loginEntity != null && userInfo != null;
    }

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platformUserInfo) {
        this.platformUserInfo = platformUserInfo;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    public void clear() {
        loginEntity = null;
        platformUserInfo = null;
        userInfo = null;
    }
}
