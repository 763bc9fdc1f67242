/*
 * A process-wide singleton that holds the one-key login session: options, client, session id and
 * result listener. setup replaces options and client and starts a new session id. notifyFailure
 * gives failures a code other than zero.
 */
package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.support.AlLog;

import java.util.UUID;

/**
 * 一键登录的会话：初始化选项、接入方与本次登录的结果监听
 */
public class LoginContext {
    public static final LoginContext INSTANCE = new LoginContext();

    public Options options;
    public Client client = new Client();
    /**
     * Random at creation so a session id exists even before setup runs; each setup replaces it.
     */
    public String sessionId = UUID.randomUUID().toString();
    public OnLoginFinishedListener listener;

    public static LoginContext getInstance() {
        return INSTANCE;
    }

    public void setup(Options options, Client client) {
        this.options = options;
        this.client = client;
        this.sessionId = UUID.randomUUID().toString();
    }

    public void setListener(OnLoginFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * A fallback listener that only logs, so callers can report a result without checking for
     * null.
     */
    public OnLoginFinishedListener getListenerOrDefault() {
        if (listener != null) {
            return listener;
        }
        return (code, msg, response) -> AlLog.v("one-key login without listener: %s, %s", code, msg);
    }

    public Client getClient() {
        return client;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Delegates to the current client, so this returns whatever the client set by the last setup
     * returns.
     */
    public String getClientId() {
        return client.getClientId();
    }

    public static void notifyFailure(OnLoginFinishedListener listener, int code, String message) {
        // 0 不能作为失败码交给上层
        listener.onLoginFinished(code == 0 ? 80000 : code, message, null);
    }
}
