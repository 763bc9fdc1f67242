/*
 * Posts the device model's body map, extras included, to the API address looked up under CONF_KEY.
 * upload sends one POST and does not read the result of commit.
 */
package com.mivaria.operate.impl.report;

import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

public class DLLReport {
    public static final String CONF_KEY = "conf-dllReport";

    public static void upload() {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        Request.post().api(ImplApiProvider.apiUrl(CONF_KEY)).body(params).commit();
    }
}
