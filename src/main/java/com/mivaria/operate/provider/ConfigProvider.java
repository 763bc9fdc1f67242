/*
 * Posts the common parameters to the conf api and hands every result to the listener. Only a
 * successful result replaces the kept ConfigModel, so a failed fetch leaves the previous one in
 * place.
 */
package com.mivaria.operate.provider;

import android.app.Activity;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;

/**
 * Fetches the SDK's configuration ({@code conf}) and keeps the last one fetched.
 */
public class ConfigProvider {

    /**
     * Null until the first successful fetch.
     */
    public ConfigModel configModel;

    public void fetchConfig(Activity activity, AlListener<ConfigModel> listener) {
        Request.post()
                .api(ApiProvider.buildApi("conf"))
                .body(OperateProvider.getInstance().getParams())
                .execute(ConfigModel.class, result -> {
                    if (result.success()) {
                        configModel = result.data();
                    }
                    listener.onFinished(result);
                });
    }
}
