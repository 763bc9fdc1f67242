/*
 * Holds one static adult flag. load resets it to false, posts the login token, params and uid, and
 * sets the flag from the answer. setAdult lets other requests update it. load always ends with an
 * OK result, so the caller goes on whatever the answer was.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

/**
 * Whether the logged-in player is a verified adult, to whom the anti-addiction rules do not
 * apply. Loaded from the server before the login heartbeat; a real-name submit updates it.
 */
public class AdultStatusProvider {
    public static final String ADULT_URL = ApiProvider.BASE_URL + "anti-adult";

    public static boolean adult;

    public static void load(AlListener<?> listener) {
        // Reset before the request, so a failed or non-zero answer leaves the player treated as
        // not adult.
        adult = false;
        OperateProvider provider = OperateProvider.getInstance();
        Request.post()
                .api(ADULT_URL)
                .header("mtoken", provider.getUserProvider().getLoginEntity().getToken())
                .body(provider.getParams())
                .body("uid", provider.getUserProvider().getLoginEntity().getUid())
                .execute(result -> {
                    JSONObject json = result.data() == null ? null : result.data().json();
                    // A missing code reads as -1, so only an explicit 0 counts; a network failure
                    // gives no JSON and skips the update.
                    if (json != null && json.optInt("code", -1) == 0) {
                        JSONObject data = json.optJSONObject("result");
                        adult = data != null && data.optInt("adult") == 1;
                    }
                    // The listener gets OK even on failure; the outcome is only visible through
                    // isAdult.
                    listener.onFinished(new AlResult(AlResult.OK));
                });
    }

    public static boolean isAdult() {
        return adult;
    }

    public static void setAdult(boolean adult) {
        AdultStatusProvider.adult = adult;
    }
}
