/*
 * Trades the SDK login (uid and login token) for an IM token by posting them, with the common
 * params, to the IM token URL. The reply is checked and parsed by TokenModel before the callback
 * gets it.
 */
package com.mivaria.operate.im;

import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Exchanges the SDK login of a user for an IM token. The answer comes on the main thread.
 */
public class TokenProvider {

    public static void fetchToken(String uid, String loginToken, AlListener<TokenModel> callback) {
        Request.post().api(UrlProvider.getTokenUrl())
                .body(OperateProvider.getInstance().getParams())
                .body("uid", uid)
                .body("token", loginToken)
                .execute(TokenModel.class, callback);
    }

    public static class TokenModel implements ResponseModel {
        public String uid;
        public String token;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // The reply counts as a success only when its "code" is 0 and its "result" is not
            // empty; otherwise parse is not reached.
            return new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // optString gives an empty string, not null, when a key is missing.
            uid = json.optString("uid");
            token = json.optString("token");
        }

        @Override
        public String toString() {
            return "TokenModel{uid='" + uid + "', token='" + token + "'}";
        }
    }
}
