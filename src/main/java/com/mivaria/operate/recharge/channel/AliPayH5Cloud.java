package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;

import org.json.JSONObject;

/**
 * Alipay H5 pay on a cloud device: the user's client opens the server order's url.
 */
public class AliPayH5Cloud extends CloudPayImpl {

    public AliPayH5Cloud() {
    }

    @Override
    public void fillParams(JSONObject order, CloudCallParams extra) {
        extra.put("recharge_type", "71").put("url", order.optString("url"));
    }

    @Override
    public void handleResult(JSONObject data, AlListener<PayStatus> listener) {
        // H5 pay gives no Alipay result string, so only the client's order_status counts. A
        // missing one reads as 0, paid.
        listener.onFinished(toPayResult(WechatH5Cloud.statusResult(data.optInt("order_status", 0))));
    }
}
