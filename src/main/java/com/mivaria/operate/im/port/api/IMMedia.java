/*
 * Mutable holder for the credentials and user identity given to MobileIM.Initializer. Each setter
 * returns this, so the values can be chained in one expression, as initSdk does. Fields left unset
 * stay null.
 */
package com.mivaria.operate.im.port.api;

public class IMMedia {
    public String appId;
    public String appSecret;
    public String uid;
    public String token;
    public String clientId;

    public IMMedia setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public IMMedia setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public IMMedia setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getToken() {
        return token;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Sets uid and token together; no separate setters exist for them.
     */
    public IMMedia setUser(String uid, String token) {
        this.uid = uid;
        this.token = token;
        return this;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "IMMedia{" +
                "appId='" + appId + '\'' +
                ", appSecret='" + appSecret + '\'' +
                ", uid='" + uid + '\'' +
                ", token='" + token + '\'' +
                ", clientId='" + clientId + '\'' +
                '}';
    }
}
