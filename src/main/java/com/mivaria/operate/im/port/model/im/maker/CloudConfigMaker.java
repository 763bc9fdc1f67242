/*
 * Requests the connector config. request builds a ConnectorNodeReq whose header comes from the
 * given credentials, ImProvider state and device info. post AES-encrypts it with the ImProvider
 * key and sends it to the config URL, and the reply is unwrapped from a Result and parsed as
 * ConnectorNodeResp. The static helpers header, nonNull and post are package-level and are reused
 * by PBAuthMaker and SyncMessageMaker, so these IM requests share one header layout and one error
 * path. Instances come only from Builder and hold nothing but the credentials.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.im.IMConfig;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.AES;

import java.io.IOException;

/**
 * Fetches the connector config (nodes, heartbeat, backoff, report settings) for one user.
 */
public class CloudConfigMaker {

    private final String uid;
    private final String token;
    private final String clientId;
    private final String appId;
    private final String appSecret;

    private CloudConfigMaker(Builder builder) {
        this.uid = builder.uid;
        this.token = builder.token;
        this.clientId = builder.clientId;
        this.appId = builder.appId;
        this.appSecret = builder.appSecret;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A missing config counts as expired. */
    public static boolean isExpired(IMConfig config) {
        // An expire time of zero or less means the config never expires. With expireTime 1000, the
        // config is still valid at time 1000 and expired from 1001.
        return config == null || (config.getExpireTime() > 0 && System.currentTimeMillis() > config.getExpireTime());
    }

    /** The request header every IM call carries; null values go out as "". */
    static PBThee.Header.Builder header(String appId, String clientId, String uid, String token) {
        // Null before ImProvider is set up with a context, in which case the header carries an
        // empty package name.
        Context context = ImProvider.getContext();
        // Protobuf setters refuse null, hence nonNull on the strings. Time and session id are
        // taken when the header is built, so a header kept for later carries the old values.
        return PBThee.Header.newBuilder()
                .setAppId(nonNull(appId))
                .setAppVersion(nonNull(App.versionName()))
                .setPackageName(context == null ? "" : context.getPackageName())
                .setDeviceId("")
                .setOsVersion(nonNull(Build.VERSION.RELEASE))
                .setSdkVersion("1.0.0-SNAPSHOT")
                .setUid(nonNull(uid))
                .setToken(nonNull(token))
                .setClientId(nonNull(clientId))
                .setTime(ImProvider.getTime())
                .setProtocolVersion(16)
                .setSessionId(ImProvider.getSessionId())
                .setPlatform(PBThee.Header.Platform.ANDROID)
                .setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code))
                .setDeviceBrand(nonNull(Build.BRAND))
                .setDeviceModel(nonNull(Build.MODEL));
    }

    static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Posts an AES-encrypted request to an IM endpoint and returns the data of its SUCCESS result.
     */
    static byte[] post(String url, String appId, byte[] body) throws Exception {
        // getAesKey yields 16 hex characters, so the key is 16 bytes long, an AES-128 key.
        byte[] encrypted = AES.encrypt(body, ImProvider.getAesKey().getBytes());
        Response response = new ByteArrayRequest(url)
                .body(encrypted)
                .header("Content-Type", "application/octet-stream")
                .header("App-Id", nonNull(appId))
                .execute();
        // Transport failures throw before any parsing. The body is then read as a Result, only a
        // SUCCESS code passes, and its data field is what each caller parses as its own response
        // type.
        if (!response.success()) {
            throw new IOException("request failed: " + response);
        }
        PBThee.Result result = PBThee.Result.parseFrom(response.data());
        if (result.getCode() != PBThee.Code.SUCCESS) {
            throw new IOException("request failed with code " + result.getCode() + ": " + result.getMessage());
        }
        return result.getData().toByteArray();
    }

    /** Synchronous; throws when the config cannot be had. */
    public IMConfig request() throws Exception {
        // Blocks on the network for the whole round trip, so it must run off the main thread.
        PBThee.ConnectorNodeReq req = PBThee.ConnectorNodeReq.newBuilder()
                .setHeader(header(appId, clientId, uid, token))
                .build();
        PBThee.ConnectorNodeResp resp = PBThee.ConnectorNodeResp.parseFrom(post(UrlProvider.getConfigUrl(), appId, req.toByteArray()));
        // Zero nodes counts as failure, so any IMConfig returned here names at least one node.
        if (resp.getNodesCount() == 0) {
            throw new IOException("config names no node");
        }
        return new IMConfig(resp);
    }

    public static class Builder {
        private String uid;
        private String token;
        private String clientId;
        private String appId;
        private String appSecret;

        /**
         * uid and token are set as a pair. Leaving them unset sends both as empty strings in the
         * header.
         */
        public Builder credentials(String uid, String token) {
            this.uid = uid;
            this.token = token;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public CloudConfigMaker build() {
            return new CloudConfigMaker(this);
        }
    }
}
