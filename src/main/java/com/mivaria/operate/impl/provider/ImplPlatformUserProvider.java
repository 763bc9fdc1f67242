/*
 * Loads the platform user detail with a GET to the udb "info" API, sending the major token and
 * device udid as headers, and keeps the parsed model for ImplOpeProvider.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

class ImplPlatformUserProvider {

    public ImplPlatformUserModel userModel;

    public ImplPlatformUserProvider() {

    }

    public void fetchUserDetail() {
        final ImplUserModel user = ImplOpeProvider.getInstance().getUserModel();
        final String majorToken = user.majorToken;

        Request.get().header("MTOKEN", majorToken)
                .header("mudid",ImplOpeProvider.getInstance().getDeviceModel().udid)
                .api(ImplApiProvider.udbApiUrl("info", "user-detail"))
                .execute(ImplPlatformUserModel.class, resp -> {
                    // A failed request leaves userModel unchanged, null if no request has
                    // succeeded, and nothing notifies the caller.
                    if (resp.success()) {
                        userModel = resp.data();
                        AlLog.v("[DLL-%s] After ImplPlatformUserProvider init: %s", DLLImplApk.singleton().getVersionSymbol(), userModel.toString());
                    }
                });
    }

    public ImplPlatformUserModel getUserModel() {
        return userModel;
    }
}
