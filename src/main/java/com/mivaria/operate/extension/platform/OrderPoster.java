/*
 * Sends a platform order to the trade-placeOrder endpoint and turns the reply into an
 * AlListener<JSONObject> result. buildRequest merges provider and order parameters into a POST
 * request, stores it in the request field, and then calls dispatchResult. dispatchResult runs that
 * stored request, lets PostResult parse the nested "sdk" object, and branches on its code. A
 * captcha reply leads to showCaptcha, which on success calls submitOrder to re-run the same stored
 * request. buildRequest must therefore run before dispatchResult or submitOrder, because request
 * is null until then.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.aga.PayAgaDialog;
import com.mivaria.operate.recharge.order.OrderCaptcha;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class OrderPoster {
    public static final String ORDER_URL = ApiProvider.BASE_URL + "trade-placeOrder";

    /**
     * These codes are compared against PostResult.code, which is read from the nested "sdk" object
     * and not from the top-level reply.
     */
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_CAPTCHA = 8999;
    public static final int CODE_AGA_DIALOG = 9000;

    /**
     * Set only by buildRequest and kept so that a captcha retry can execute the identical request
     * again.
     */
    public Request request;

    public OrderPoster() {}

    /**
     * Static entry used by the anonymous captcha callback to re-run the poster's stored request
     * through dispatchResult.
     */
    public static void submitOrder(OrderPoster poster, Activity activity, PlatformOrder o, AlListener<JSONObject> listener) {
        poster.dispatchResult(activity, o, listener);
    }

    public final void dispatchResult(final Activity activity, final PlatformOrder o, final AlListener<JSONObject> listener) {
        request.execute(PostResult.class, response -> {
            // A transport failure, or a reply rejected by PostResult.isSuccess, is forwarded
            // unchanged as an AlResult built from the response.
            if (!response.success()) {
                listener.onFinished(new AlResult<JSONObject>(response));
                return;
            }

            PostResult r = response.data();
            // A 200 reply counts as success only when data carries a non-empty order_id; a 200
            // without one is reported as code 3 with the illegal-response string.
            if (r.code == CODE_SUCCESS) {
                if (r.hasOrderId()) {
                    listener.onFinished(new AlResult<JSONObject>(AlResult.OK, r.data));
                } else {
                    listener.onFinished(new AlResult<JSONObject>(3, false, Res.string("thee_ope_uc_pay_order_ext_response_illegal")));
                }
            } else if (r.code == CODE_CAPTCHA) {
                showCaptcha(activity, o, listener);
            } else if (r.code ==  CODE_AGA_DIALOG) {
                showAgaDialog(activity, r.data, listener);
            } else {
                // Any other code, including 0 when parsing failed, fails with code 3 and the
                // parsed message, which may be null if parse threw.
                listener.onFinished(new AlResult<JSONObject>(3, false, r.message));
            }
        });
    }

    /**
     * A captcha result of 1 ends the flow with code 1; any other result resubmits, so a second
     * 8999 reply shows the captcha again.
     */
    public final void showCaptcha(final Activity activity, final PlatformOrder o, final AlListener<JSONObject> listener) {
        OrderCaptcha captcha = new OrderCaptcha(activity) {
            @Override
            public void onResult(int code) {
                // 1: the captcha was left unsolved
                if (code == 1) {
                    listener.onFinished(new AlResult<JSONObject>(1, false, Res.string("thee_ope_pay_captcha_msg_evaded")));
                } else {
                    OrderPoster.submitOrder(OrderPoster.this, activity, o, listener);
                }
            }
        };
        captcha.show();
    }

    public void buildRequest(Activity activity, PlatformOrder o, AlListener<JSONObject> listener) {
        // Order params are added after the provider params, so on a duplicate key the order's
        // value wins.
        HashMap data = OperateProvider.getInstance().getParams();
        data.putAll(o.params);
        data.put("client", OperateProvider.getInstance().getCloudProvider().getClient().getInfo());

        request = Request.post()
                .header("MTOKEN", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .api(ORDER_URL)
                .body(data);

        dispatchResult(activity, o, listener);
    }

    public final void showAgaDialog(Activity activity, JSONObject data, AlListener<JSONObject> listener) {
        new PayAgaDialog(activity, data).show();
        // The failure is reported at once with code 9000, without waiting for the dialog to close.
        listener.onFinished(new AlResult<JSONObject>(CODE_AGA_DIALOG, false, Res.string("thee_ope_pay_status_failed_details_aga")));
    }

    public static class PostResult implements ResponseModel {
        public int code;
        public String message;
        public JSONObject data;

        @Override
        public boolean isSuccess(int statusCode, JSONObject o) {
            return new JSONLint().same(0, "code").notEmpty("result").on(o);
        }

        @Override
        public void parse(JSONObject o) {
            // optString returns "" when "sdk" is absent, and new JSONObject("") throws. The catch
            // then leaves code 0, data null and message null.
            String sdkData = o.optString("sdk");

            try {
                JSONObject sdk = new JSONObject(sdkData);
                code = sdk.optInt("code");
                // "data" must itself be a JSON string inside sdk. If it is missing, the
                // constructor throws after code is set, so code keeps its value while data and
                // message stay null.
                data = new JSONObject(sdk.optString("data"));

                // The message is taken in this order: msg, then err_msg, then the illegal-response
                // resource text.
                message = sdk.optString("msg", "");
                if (!TextUtils.isEmpty(message)) {
                    return;
                }

                message = sdk.optString("err_msg");
                if (!TextUtils.isEmpty(message)) {
                    return;
                }

                message = Res.getString(Res.string("thee_ope_uc_pay_order_ext_response_illegal"));
            } catch (JSONException ignored) {
            }
        }

        /**
         * Returns "" both when data is null and, through optString, when order_id is absent;
         * hasOrderId treats both as no order.
         */
        public String getOrderId() {
            if (data != null) {
                return data.optString("order_id");
            }

            return "";
        }

        public boolean hasOrderId() {
            return !TextUtils.isEmpty(getOrderId());
        }
    }
}
