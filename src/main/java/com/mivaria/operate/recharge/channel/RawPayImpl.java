/*
 * Replaces the whole AbsPayImpl.doPay flow: the order parameters go straight into a cloud call
 * with pay_impl 2, and the cloud side returns the order id along with the result. There is no
 * progress dialog, prepare or server post here. startPay is never reached from this doPay, so it
 * only logs. Subclasses implement handleResult to read the returned data and can use
 * toStatusResult for the order status.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.cloud.CloudActionCaller;
import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.recharge.order.OrderPoster;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.util.Map;

import org.json.JSONObject;

abstract class RawPayImpl extends AbsPayImpl {

    @Override
    public void doPay(Activity activity, OrderModel order, AlListener<PayStatus> listener) {
        Map<String, String> params = OrderPoster.buildOrderParams(order);

        CloudCallParams extra = new CloudCallParams("sdk/iab")
                .put("pay_impl", 2)
                .putAll(params)
                .setFromPath(new FromPathBuilder()
                        .append(Res.getString(Res.string("thee_ope_cloud_path_iab_page")))
                        .build());

        CloudActionCaller.start(activity, CloudPayFragment.class, extra.build(), (code, message, data) -> {
            AlLog.v("[CLOUD] cloud pay finished, code: %s, message: %s, data: %s", code, message, data);
            // Data and a non-empty order_id are required before the code is checked, so even code
            // 2 without them is reported as a failure.
            if (data == null) {
                listener.onFinished(toPayResult(new AlResult<JSONObject>(code, false,
                        Res.getString(Res.string("thee_ope_cloud_result_missing_data")))));
                return;
            }
            String orderId = data.optString("order_id");
            if (TextUtils.isEmpty(orderId)) {
                listener.onFinished(toPayResult(new AlResult<JSONObject>(code, false,
                        Res.getString(Res.string("thee_ope_cloud_result_no_order_id")))));
                return;
            }
            // The order id from the cloud result is written to the order before any status is
            // reported.
            order.setOrderId(orderId);

            if (code == 0) {
                handleResult(data, listener);
            } else if (code == 2) {
                listener.onFinished(toPayResult(new AlResult<Void>(2, true,
                        Res.string("thee_ope_pay_status_processing_details"))));
            } else {
                listener.onFinished(toPayResult(new AlResult<JSONObject>(code, false, message)));
            }
        });
    }

    @Override
    public void startPay(Activity activity, JSONObject order, AlListener<PayStatus> listener) {
        AlLog.v("[CLOUD] cloud pay request sent to user client...");
    }

    public abstract void handleResult(JSONObject data, AlListener<PayStatus> listener);

    /**
     * Maps order statuses 0 to 3 to results with the same code, with success true for 0 and 2. Any
     * other value returns null so the caller can fall back. Example: 2 gives code 2 with success
     * true, and 7 gives null.
     */
    public AlResult<Void> toStatusResult(int order_status) {
        if (order_status == 0) {
            return new AlResult<>(0, true,
                    Res.string("thee_ope_pay_status_success_details"));
        } else if (order_status == 1) {
            return new AlResult<>(1, false,
                    Res.string("thee_ope_pay_status_cancelled_details"));
        } else if (order_status == 2) {
            return new AlResult<>(2, true,
                    Res.string("thee_ope_pay_status_processing_details"));
        } else if (order_status == 3) {
            return new AlResult<>(3, false,
                    Res.string("thee_ope_cloud_result_order_status_failed"));
        }
        return null;
    }
}
