/*
 * Sends real-name requests through one post helper. submit adds the name and ID number,
 * requestSync adds nothing of its own, and post then adds the login token as header and body
 * field, the provider params and the uid before executing. On code 0 the answer updates the adult
 * flag in AdultStatusProvider, so a successful submit or sync also changes whether the
 * anti-addiction rules apply.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

/**
 * Real-name requests: submit a name and ID number, or take the real name over from the channel
 * the player signed up with.
 */
public class AuthModel {
    public static final String SUBMIT_URL = ApiProvider.BASE_URL + "anti-realname";
    public static final String SYNC_URL = ApiProvider.BASE_URL + "anti-sync";

    public static void submit(String name, String idCard, AlListener<Void> listener) {
        // The builder starts here with the form fields; post sets the url and adds the shared
        // fields.
        post(SUBMIT_URL, Request.post().body("name", name).body("id_card", idCard), listener);
    }

    public static void requestSync(AlListener<Void> listener) {
        post(SYNC_URL, Request.post(), listener);
    }

    /**
     * Answer {code, message, result{adult}}: code 0 is done; result.adult updates the adult status.
     */
    public static void post(String url, Request request, AlListener<Void> listener) {
        OperateProvider provider = OperateProvider.getInstance();
        request.api(url)
                .header("mtoken", provider.getUserProvider().getLoginEntity().getToken())
                .body(provider.getParams())
                .body("uid", provider.getUserProvider().getLoginEntity().getUid())
                .body("token", provider.getUserProvider().getLoginEntity().getToken())
                .execute(result -> {
                    // No JSON means the request itself failed; the listener gets that result's own
                    // code and message.
                    JSONObject json = result.data() == null ? null : result.data().json();
                    if (json == null) {
                        listener.onFinished(new AlResult<>(result.code(), false, result.message()));
                        return;
                    }
                    // A missing code reads as -1 and is passed on as the failure code.
                    int code = json.optInt("code", -1);
                    if (code == 0) {
                        JSONObject data = json.optJSONObject("result");
                        // A missing result, or an adult value other than 1, sets the flag to
                        // false, so a successful answer without it clears an earlier adult status.
                        AdultStatusProvider.setAdult(data != null && data.optInt("adult") == 1);
                        listener.onFinished(AlResult.OK);
                    } else {
                        listener.onFinished(new AlResult<>(code, false,
                                json.optString("message", Res.getString(Res.string("thee_ope_anti_result_failure")))));
                    }
                });
    }
}
