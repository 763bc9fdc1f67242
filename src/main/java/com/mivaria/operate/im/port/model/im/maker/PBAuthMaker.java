/*
 * Builds the handshake message from the credentials. It reuses the shared request header and
 * repeats app id, client id, uid and token at the top level.
 */
package com.mivaria.operate.im.port.model.im.maker;

import com.google.protobuf.GeneratedMessageLite;
import com.mivaria.operate.im.message.PBThee;

/**
 * Builds the handshake request; its random id is the key of the node's encrypted bodies.
 */
public class PBAuthMaker {

    private final String appId;
    private final String clientId;
    private final String uid;
    private final String token;
    private final String randomId;

    public PBAuthMaker(String appId, String clientId, String uid, String token, String randomId) {
        this.appId = appId;
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;
        this.randomId = randomId;
    }

    public GeneratedMessageLite build() {
        // randomId gets no nonNull, so it must not be null, since the protobuf setter rejects
        // null.
        return PBThee.HandshakeReq.newBuilder()
                .setHeader(CloudConfigMaker.header(appId, clientId, uid, token))
                .setAppId(CloudConfigMaker.nonNull(appId))
                .setClientId(CloudConfigMaker.nonNull(clientId))
                .setUid(CloudConfigMaker.nonNull(uid))
                .setToken(CloudConfigMaker.nonNull(token))
                .setRandomId(randomId)
                .build();
    }
}
