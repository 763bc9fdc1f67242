/*
 * Posts the game's order, with the common parameters and the login token, to the trade-order
 * endpoint and routes the answer by code. Placed and already-settled orders hand the result object
 * to the listener. The captcha code opens OrderCaptcha and repeats the whole post after a pass.
 * The age refusal shows PayAgaDialog and fails. Every other answer fails with the server's code
 * and message. Each chain of posts, captcha retries included, ends in one listener call.
 */
package com.mivaria.operate.recharge.order;

import android.app.Activity;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.aga.PayAgaDialog;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Places a game order on the server. Answer {code, message, result{order_id, url, total_money,
 * total_money_float, goods}}: code 0 placed, -3088 already settled (nothing to pay), 8999 asks
 * for a captcha, 9000 refuses for the player's age (PayAgaDialog with result's texts).
 */
public class OrderPoster {
    public static final String ORDER_URL = ApiProvider.BASE_URL + "trade-order";
    public static final int CODE_DONE = -3088;
    public static final int CODE_CAPTCHA = 8999;
    public static final int CODE_AGA_DIALOG = 9000;

    public OrderPoster() {
    }

    public static Map<String, String> buildOrderParams(OrderModel order) {
        // Order keys are added to a new HashMap built from the common parameters, so a common key
        // of the same name is replaced by the order's value.
        Map<String, String> params = new HashMap<>(OperateProvider.getInstance().getParams());
        params.put("token", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken());
        // String.valueOf on the double sends 6 as "6.0" and 0.1 as "0.1".
        params.put("money", String.valueOf(order.getMoney()));
        params.put("mark", order.getMark());
        params.put("goods", order.getGoods());
        params.put("recharge_type", order.getPayChannel());
        params.put("server_id", order.serverId);
        params.put("server_name", order.serverName);
        params.put("role_id", order.roleId);
        params.put("role_name", order.roleName);
        params.put("role_level", order.roleLevel);
        return params;
    }

    public void post(final Activity activity, final OrderModel order, final Map<String, String> extra,
                     final AlListener<JSONObject> listener) {
        Request.post()
                .api(ORDER_URL)
                .header("mtoken", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .body(buildOrderParams(order))
                .body(extra)
                .execute(result -> {
                    JSONObject json = result.data() == null ? null : result.data().json();
                    if (json == null) {
                        // With no JSON at all, the listener gets the transport code and message
                        // with success false.
                        listener.onFinished(new AlResult<JSONObject>(result.code(), false, result.message()));
                        return;
                    }
                    int code = json.optInt("code", -1);
                    String message = json.optString("message");
                    JSONObject data = json.optJSONObject("result");
                    if (data == null) {
                        // A missing result object is replaced by an empty one, so the listener and
                        // PayAgaDialog never receive null.
                        data = new JSONObject();
                    }
                    // Code -3088 also counts as success, so callers must check the code to tell a
                    // settled order from a new one. The goods the server echoes are kept for
                    // OrderModel.matchesMemoGoods.
                    if (code == 0 || code == CODE_DONE) {
                        order.memoGoods = data.optString("goods");
                        listener.onFinished(new AlResult<JSONObject>(code, true, message, data));
                    } else if (code == CODE_CAPTCHA) {
                        new OrderCaptcha(activity) {
                            @Override
                            public void onResult(int captchaCode) {
                                if (captchaCode == 1) {
                                    listener.onFinished(new AlResult<JSONObject>(1, false, Res.getString(Res.string("thee_ope_pay_captcha_msg_evaded"))));
                                } else {
                                    // After a captcha pass the same order, extra and listener are
                                    // posted again; the server may ask for a captcha again, which
                                    // repeats the loop.
                                    post(activity, order, extra, listener);
                                }
                            }
                        }.show();
                    } else if (code == CODE_AGA_DIALOG) {
                        new PayAgaDialog(activity, data).show();
                        // The dialog is shown and the failure is reported in the same step, with
                        // code 9000 and the age-refusal text instead of the server message.
                        listener.onFinished(new AlResult<JSONObject>(CODE_AGA_DIALOG, false, Res.getString(Res.string("thee_ope_pay_status_failed_details_aga"))));
                    } else {
                        // Any other code, including -1 for a missing code, is passed on with the
                        // server's message.
                        listener.onFinished(new AlResult<JSONObject>(code, false, message));
                    }
                });
    }
}
