/*
 * After AbsPayImpl has posted the order, startPay sends a cloud call with pay_impl 1, the pay id,
 * the money and the fields a subclass adds in fillParams. It then maps the call's result to a
 * PayStatus result. The orderId field holds the pay id so the callback can compare the returned
 * order_id with it, and only a match reaches handleResult.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.cloud.CloudActionCaller;
import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

abstract class CloudPayImpl extends AbsPayImpl {

    public String orderId;

    @Override
    public void startPay(Activity activity, JSONObject order, AlListener<PayStatus> listener) {
        orderId  = getOrder().getPayId();

        CloudCallParams extra = new CloudCallParams("sdk/iab")
                .put("pay_impl", 1)
                .put("order_id", orderId)
                .put("money", String.valueOf(getOrder().getMoney()))
                .setFromPath(new FromPathBuilder()
                        .append(Res.getString(Res.string("thee_ope_cloud_path_iab_page")))
                        .build());

        fillParams(order, extra);

        CloudActionCaller.start(activity, CloudPayFragment.class, extra.build(), (code, message, data) -> {
            AlLog.v("[CLOUD] cloud pay finished, code: %s, message: %s, data: %s", code, message, data);
            // Code 0 with no data, or with a different order_id, becomes a failure that keeps code
            // 0. Codes 2 and 4 are both reported as code 2 with success true, and any other code
            // fails with the call's message.
            if (code == 0) {
                if (data == null) {
                    listener.onFinished(toPayResult(new AlResult<JSONObject>(code, false,
                            Res.getString(Res.string("thee_ope_cloud_result_missing_data")))));
                } else if (orderId.equals(data.optString("order_id"))) {
                    handleResult(data, listener);
                } else {
                    listener.onFinished(toPayResult(new AlResult<JSONObject>(code, false,
                            Res.getString(Res.string("thee_ope_cloud_result_order_id_mismatch")))));
                }
            } else if (code == 2 || code == 4) {
                listener.onFinished(toPayResult(new AlResult<Void>(2, true,
                        Res.string("thee_ope_pay_status_processing_details"))));
            } else {
                listener.onFinished(toPayResult(new AlResult<JSONObject>(code, false, message)));
            }
        });
        // Runs right after the call starts and before its callback, so the progress dialog is gone
        // while the cloud call is pending.
        dismissProgress();
    }

    public abstract void fillParams(JSONObject order, CloudCallParams extra);

    public abstract void handleResult(JSONObject data, AlListener<PayStatus> listener);

}
