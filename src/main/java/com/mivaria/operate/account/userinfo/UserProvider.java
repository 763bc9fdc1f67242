/*
 * Holds the current session: the platform login entity, the game user info, the platform profile
 * and the server id. It announces login, logout and account changes to observers through
 * java.util.Observable. Setters replace the in-memory object and persist it with SdkSerialize.
 * reset and resetUserInfo change memory only, while clear also persists the emptied objects.
 */
package com.mivaria.operate.account.userinfo;

import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.persist.SdkSerialize;

import java.util.Observable;

public class UserProvider extends Observable {

    public enum LoginStatus {
        onLogin,
        onLogout,
        onAccountChange,
    }

    /**
     * Each entity starts as an empty instance, so the getters and toString can read them before
     * any login without null checks.
     */
    public LoginEntity loginEntity = new LoginEntity();
    public UserInfoEntity userInfo = new UserInfoEntity();
    public PlatformUserInfoEntity platformUserInfo = new PlatformUserInfoEntity();
    public String server;

    public UserProvider() {
    }

    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo;
        SdkSerialize.serialize(userInfo);
    }

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    /**
     * Whether a game user is held (a game token is present).
     */
    public boolean hasCache() {
        // True only when the game user info carries a non-empty token; the platform login entity
        // is not consulted.
        return !TextUtils.isEmpty(userInfo.getToken());
    }

    public UserInfoEntity getUser() {
        return userInfo;
    }

    /**
     * Notifies the observers with the given data.
     */
    public void notifyData(Object data) {
        // setChanged must come first, because Observable ignores notifyObservers unless its
        // changed flag is set; the flag is cleared again after notifying.
        setChanged();
        notifyObservers(data);
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public String getServer() {
        // Falls back to "0" when no server was set or it is empty, so callers always get a usable
        // id.
        return TextUtils.isEmpty(server) ? "0" : server;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    /**
     * 账号信息变动
     */
    public void notifyAccountChange() {
        setChanged();
        notifyObservers(LoginStatus.onAccountChange);
    }

    /**
     * 登录成功
     */
    public void notifyLogin() {
        setChanged();
        notifyObservers(LoginStatus.onLogin);
    }

    /**
     * 登出
     */
    public void notifyLogout() {
        setChanged();
        notifyObservers(LoginStatus.onLogout);
    }

    /**
     * Replaces all three entities in memory only; persisted copies stay, unlike clear, which also
     * writes the empty objects.
     */
    public void reset() {
        loginEntity = new LoginEntity();
        userInfo = new UserInfoEntity();
        platformUserInfo = new PlatformUserInfoEntity();
    }

    public void resetUserInfo() {
        userInfo = new UserInfoEntity();
    }

    @Override
    public String toString() {
        return "UserProvider{ " +
                " uAccount" + userInfo.getAccount() +
                ", uToken=" + userInfo.getToken() +
                ", nick=" + platformUserInfo.getNick() +
                ", avatar=" + platformUserInfo.getAvatar() +
                ", uid=" + loginEntity.getUid() +
                ", ptToken=" + loginEntity.getToken() +
                ", isRegister=" + loginEntity.isRegister() +
                ", mServer=" + server +
                " }";
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
        SdkSerialize.serialize(loginEntity);
        // The event report is triggered after the entity is persisted, so it runs with the new
        // login entity already in place.
        EventReport.onLoginEntityChanged();
    }

    public void setToken(String token) {
        // An empty in-memory token means the entity may not be loaded yet, so the persisted entity
        // is reloaded first and the new token is added to its stored fields before it is saved
        // again.
        if (TextUtils.isEmpty(loginEntity.getToken())) {
            loginEntity = SdkSerialize.deserialize(LoginEntity.class);
        }
        loginEntity.setToken(token);
        SdkSerialize.serialize(loginEntity);
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platformUserInfo) {
        this.platformUserInfo = platformUserInfo;
        SdkSerialize.serialize(platformUserInfo);
    }

    public void clear() {
        loginEntity = new LoginEntity();
        userInfo = new UserInfoEntity();
        platformUserInfo = new PlatformUserInfoEntity();

        // The extra true argument is passed for each of the three emptied entities, in the same
        // order as they were reset above.
        SdkSerialize.serialize(loginEntity, true);
        SdkSerialize.serialize(userInfo, true);
        SdkSerialize.serialize(platformUserInfo, true);
    }
}
