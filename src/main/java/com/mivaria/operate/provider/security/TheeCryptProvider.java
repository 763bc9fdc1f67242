/*
 * Obtains a session key from the server. init makes a random 16-byte nonce, adds it to the common
 * parameters, posts them to crypt-key and reports the outcome through Callback with one of the
 * CODE_ values. key changes only on CODE_OK, while nonce always holds the value last sent.
 */
package com.mivaria.operate.provider.security;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Key handshake with the server ({@code crypt-key}): the client sends a fresh nonce with the
 * common parameters, the server answers the session key (and when it expires, in seconds since
 * the epoch). Result codes: 0 ok, 1 network error, 2 bad parameters, 3 expired.
 */
public class TheeCryptProvider {

    public static final int CODE_OK = 0;
    public static final int CODE_NETWORK_ERROR = 1;
    public static final int CODE_PARAMS_ERROR = 2;
    public static final int CODE_PARAMS_EXPIRED = 3;

    public interface Callback {
        void onResult(int resultCode, String error);
    }

    public String nonce;
    public String key;

    public void init(Callback callback) {
        // Sixteen random bytes are written as two lowercase hex digits each, giving a 32-character
        // nonce. The & 0xff turns a negative byte into 0..255, so -1 prints as ff.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        nonce = sb.toString();
        ChainedMap<String, String> params = OperateProvider.getInstance().getParams();
        params.put("nonce", nonce);
        Request.post()
                .api(ApiProvider.buildApi("crypt-key"))
                .body(params)
                .execute(JSONModel.class, result -> {
                    if (result.success()) {
                        JSONObject json = result.data().json();
                        // A result without a JSON body, or without a key in it, ends as
                        // CODE_PARAMS_ERROR.
                        String k = json == null ? null : json.optString("key");
                        long expire = json == null ? 0 : json.optLong("expire");
                        if (TextUtils.isEmpty(k)) {
                            callback.onResult(CODE_PARAMS_ERROR, "key missing");
                        } else if (expire > 0 && expire * 1000 < System.currentTimeMillis()) {
                            callback.onResult(CODE_PARAMS_EXPIRED, "key expired");
                        } else {
                            // Only this branch stores the key; every failure leaves the previous
                            // key untouched.
                            key = k;
                            callback.onResult(CODE_OK, "");
                        }
                    } else if (result.isNetworkError()) {
                        callback.onResult(CODE_NETWORK_ERROR, result.message());
                    } else {
                        // Any failure that is not a network error is reported as bad parameters,
                        // with the server's message.
                        callback.onResult(CODE_PARAMS_ERROR, result.message());
                    }
                });
    }
}
