/*
 * Fluent holder for the channel and client id: each setter returns this, so calls chain as new
 * Client().channel(a).clientId(b).
 */
package com.mivaria.operate.account.onekey.api;

/**
 * 接入方信息：渠道与客户端 ID，参与换取登录凭证的签名
 */
public class Client {
    /**
     * Public and null until assigned.
     */
    public String channel;
    public String clientId;

    public Client channel(String channel) {
        this.channel = channel;
        return this;
    }

    public Client clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getClientId() {
        return clientId;
    }
}
