package com.mivaria.operate.upgrade;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.network.Request;

/**
 * Asks the server whether a newer version of the game is out, sending the installed version code.
 */
class UpgradeProvider {

    /**
     * Sends the shared operate parameters first, then the installed version code as text.
     */
    private Request request() {
        return Request.post().api(ApiProvider.baseUrl + "game-upgrade")
                .body(OperateProvider.getInstance().getParams())
                .body("versioncode", String.valueOf(App.versionCode()));
    }

    /**
     * Asynchronous: the result arrives through the listener.
     */
    public void requestUpgrade(AlListener<UpgradeModel> listener) {
        request().execute(UpgradeModel.class, listener);
    }

    /** Synchronous, for a background thread. */
    public AlResult<UpgradeModel> requestUpgrade() {
        return request().execute(UpgradeModel.class);
    }
}
