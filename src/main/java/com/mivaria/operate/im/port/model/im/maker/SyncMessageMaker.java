/*
 * A Callable, so the sync can run on an executor. call builds a SyncMessageReq from the builder's
 * credentials and cursors, posts it through CloudConfigMaker.post to the sync URL, and copies the
 * reply's messages and three "more" flags into a SyncMessageData. The maker keeps the Builder
 * itself, not a copy. Changing the builder after build() therefore changes what the next call
 * sends, and one maker can be called repeatedly. A failed request or a non-SUCCESS result surfaces
 * as an exception from call.
 */
package com.mivaria.operate.im.port.model.im.maker;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.provider.UrlProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fetches the messages missed while offline, from the last ids seen (private, broadcast and per
 * group); a null id leaves that kind out.
 */
public class SyncMessageMaker implements Callable<SyncMessageMaker.SyncMessageData> {

    private final Builder b;

    private SyncMessageMaker(Builder builder) {
        this.b = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public SyncMessageData call() throws Exception {
        PBThee.SyncMessageReq.Builder req = PBThee.SyncMessageReq.newBuilder()
                .setHeader(CloudConfigMaker.header(b.appId, b.clientId, b.uid, b.token));
        if (b.privateId != null) {
            req.setPrivateId(b.privateId);
        }
        if (b.broadcastId != null) {
            req.setBroadcastId(b.broadcastId);
        }
        if (b.groups != null) {
            // Each entry is one group and the last id seen in it, sent in list order. A null key
            // or value makes the protobuf setter throw, and an empty list sends no group cursor.
            for (Map.Entry<String, String> group : b.groups) {
                req.addGroups(PBThee.GroupCursor.newBuilder().setGroup(group.getKey()).setLastId(group.getValue()));
            }
        }
        PBThee.SyncMessageResp resp = PBThee.SyncMessageResp.parseFrom(
                CloudConfigMaker.post(UrlProvider.getSyncUrl(), b.appId, req.build().toByteArray()));
        SyncMessageData data = new SyncMessageData();
        // Protobuf message lists cannot be modified, so callers must copy before editing. The more
        // flags are taken from the reply unchanged.
        data.messages = resp.getMessagesList();
        data.morePrivate = resp.getMorePrivate();
        data.moreBroadcast = resp.getMoreBroadcast();
        data.moreGroup = resp.getMoreGroup();
        return data;
    }

    public static class SyncMessageData {
        public List<PBThee.Message> messages;
        public boolean morePrivate;
        public boolean moreBroadcast;
        public boolean moreGroup;
    }

    public static class Builder {
        private String uid;
        private String token;
        private String appId;
        private String appSecret;
        private String clientId;
        private String privateId;
        private String broadcastId;
        private List<Map.Entry<String, String>> groups;

        public Builder credentials(String uid, String token) {
            this.uid = uid;
            this.token = token;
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

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder privateId(String privateId) {
            this.privateId = privateId;
            return this;
        }

        public Builder broadcastId(String broadcastId) {
            this.broadcastId = broadcastId;
            return this;
        }

        public Builder groups(List<Map.Entry<String, String>> groups) {
            this.groups = groups;
            return this;
        }

        public SyncMessageMaker build() {
            return new SyncMessageMaker(this);
        }
    }
}
