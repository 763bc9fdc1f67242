/*
 * Holds the cloud client state and the cloud configuration fetched from the server. registerConfig
 * builds the config endpoint and registers a loader for it with NetworkDataProvider. getConfig and
 * fetchConfig then read or load through that same endpoint key, so they rely on registration
 * having run first. feedClient updates client state from raw JSON, and the loader sends the client
 * info together with the user's token.
 */
package com.mivaria.operate.cloud;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.network.NetworkData;
import com.mivaria.operate.support.network.NetworkDataProvider;
import com.mivaria.operate.support.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudProvider {

    public final CloudClient client = new CloudClient();
    /**
     * Null until registerConfig runs; it is the key for both registration and lookup.
     */
    public String configApi;

    public void registerConfig() {
        configApi = ApiProvider.buildApi("cloud-conf");
        NetworkDataProvider.register(configApi, new ClientConfigData());
    }

    @Override
    public String toString() {
        return "CloudProvider{" +
                "client=" + client +
                ", config=" + getConfig() +
                '}';
    }

    public CloudClient getClient() {
        return client;
    }

    public CloudConfig getConfig() {
        return NetworkDataProvider.provide(configApi, CloudConfig.class);
    }

    /**
     * Null input is ignored and invalid JSON is only logged, leaving the client as it was.
     */
    public void feedClient(String raw) {
        try {
            if (raw != null) {
                client.update(new JSONObject(raw));
            }
        } catch (JSONException e) {
            AlLog.wtf(e, "feed client from json failed: %s", e.getMessage());
        }
    }

    /**
     * The cloud config is fetched with the user's token, so it is (re)loaded once a user logged in.
     */
    public void notifyLogin() {
        // Registers lazily, so the first login sets up the endpoint and later logins only refetch.
        if (configApi == null) {
            registerConfig();
        }
        fetchConfig((code, message, config) -> AlLog.v("[CLOUD] config after login: %s, %s", code, config));
    }

    public void fetchConfig(DataListener<CloudConfig> listener) {
        NetworkDataProvider.provide(configApi, CloudConfig.class, listener);
    }

    /**
     * An inner class, so the request can use the provider's client and configApi.
     */
    public class ClientConfigData extends NetworkData {

        private ClientConfigData() {
        }

        @Override
        public void load(final DataListener<Object> listener) {
            String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
            // Without a login token no request is sent and the listener is not called.
            if (!TextUtils.isEmpty(token)) {
                Request.post()
                        .body(OperateProvider.getInstance().getParams()
                                .chain("token", token)
                                .chain("client", client.getInfo()))
                        .api(configApi)
                        .execute(CloudConfig.class, result -> {
                            // The server's code, message and data go to the listener as received.
                            listener.onFinished(result.code(), result.message(), result.data());
                            AlLog.v("[CLOUD] client: %s, config: %s", client.getInfo(), CloudProvider.this.getConfig());
                        });
            }
        }
    }
}
