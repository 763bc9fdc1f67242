/*
 * Fetches the config with a POST to the "conf" API, sending device fields, and keeps the parsed
 * model in configModel for ImplOpeProvider.getConfigModel.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

public class ImplConfigProvider {

    public ImplConfigModel configModel;

    public void fetchConfig(AlListener<Void> callback) {
        Request.post()
                .api(ImplApiProvider.apiUrl("conf"))
                .params("source", "dll")
                .body("func", "basic,statistics,box")
                .body(ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras())
                .execute(ImplConfigModel.class, resp -> {
                    // On failure configModel keeps its previous value, which is null before the
                    // first success; the callback runs in both branches with the response wrapped
                    // in an AlResult.
                    if (resp.success()) {
                        configModel = resp.data();
                    } else {
                        AlLog.wtf("request dll config failed: %s", resp);
                    }
                    callback.onFinished(new AlResult<>(resp));
                });
    }
}
