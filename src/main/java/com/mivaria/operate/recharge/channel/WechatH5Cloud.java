/*
 * Sends the order url as recharge type "54" to the cloud client and maps the client's order_status
 * to a pay result. The Alipay cloud channels use the same statusResult mapping.
 */
package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * WeChat H5 pay on a cloud device: the user's client opens the server order's url.
 */
public class WechatH5Cloud extends CloudPayImpl {

    public WechatH5Cloud() {
    }

    @Override
    public void fillParams(JSONObject order, CloudCallParams extra) {
        extra.put("recharge_type", "54").put("url", order.optString("url"));
    }

    @Override
    public void handleResult(JSONObject data, AlListener<PayStatus> listener) {
        // A missing order_status defaults to 0, so an answer without it is read as paid.
        listener.onFinished(toPayResult(statusResult(data.optInt("order_status", 0))));
    }

    /** order_status of the client: 0 paid, 1 cancelled, 2 processing, else failed. */
    public static AlResult<Void> statusResult(int orderStatus) {
        // The codes match PayStatus codes. Processing (2) counts as success, and any other value,
        // such as 5 or -1, becomes code 3 with the generic failed text.
        switch (orderStatus) {
            case 0:
                return new AlResult<>(0, true, Res.getString(Res.string("thee_ope_pay_status_success_details")));
            case 1:
                return new AlResult<>(1, false, Res.getString(Res.string("thee_ope_pay_status_cancelled_details")));
            case 2:
                return new AlResult<>(2, true, Res.getString(Res.string("thee_ope_pay_status_processing_details")));
            default:
                return new AlResult<>(3, false, Res.getString(Res.string("thee_ope_cloud_result_order_status_failed")));
        }
    }
}
