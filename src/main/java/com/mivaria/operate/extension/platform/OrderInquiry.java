/*
 * Asks the server whether one order is paid and turns the reply into an AlResult with no data for
 * the listener. Each poll reads the login token afresh and sends it twice, as the "mtoken" header
 * and the "token" body field, together with the common params and the order id. A transport
 * failure passes its own code and message on, a reply whose code isn't 0 or that has no "result"
 * object gives code 3, and otherwise the status picks the code.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

/**
 * Asks the server the state of an order. Answer {code 0, result{status}}: status 0 paid (code 0),
 * 2 not paid yet (code 2), else failed (code 3 with the message).
 */
public class OrderInquiry {
    public static final String INQUIRY_URL = ApiProvider.BASE_URL + "trade-query";

    public final String orderId;
    /**
     * Kept raw so that onFinished can take an AlResult<Void>, whatever type argument the caller's
     * listener was declared with.
     */
    public final AlListener listener;

    public OrderInquiry(String orderId, AlListener<?> listener) {
        this.orderId = orderId;
        this.listener = listener;
    }

    public void poll() {
        // Read at each poll rather than in the constructor, so a token renewed since construction
        // is the one sent.
        String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
        Request.post().api(INQUIRY_URL)
                .header("mtoken", token)
                .body(OperateProvider.getInstance().getParams())
                .body("token", token)
                .body("order_id", orderId)
                .execute(result -> {
                    // No JSON here means the request failed or the body couldn't be read, so the
                    // result's own code and message go to the listener.
                    JSONObject json = result.data() == null ? null : result.data().json();
                    if (json == null) {
                        listener.onFinished(new AlResult<Void>(result.code(), false, result.message()));
                        return;
                    }
                    JSONObject data = json.optJSONObject("result");
                    // The default of -1 makes a reply without "code" count as a failure.
                    if (json.optInt("code", -1) != 0 || data == null) {
                        listener.onFinished(new AlResult<Void>(3, false, json.optString("message")));
                        return;
                    }
                    int status = data.optInt("status", 3);
                    if (status == 0) {
                        listener.onFinished(new AlResult<Void>(0, true, json.optString("message")));
                    } else if (status == 2) {
                        // Not paid yet is reported as success with code 2, so it isn't treated as
                        // an error.
                        listener.onFinished(new AlResult<Void>(2, true, json.optString("message")));
                    } else {
                        // A missing status defaults to 3 and lands here, as does any unknown
                        // value; for example result{status:5} gives code 3, false.
                        listener.onFinished(new AlResult<Void>(3, false, json.optString("message")));
                    }
                });
    }
}
