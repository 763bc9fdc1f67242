package com.mivaria.operate.recharge.channel;

import android.text.TextUtils;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;

import org.json.JSONObject;

/**
 * Alipay app pay on a cloud device: the user's client pays with the order string and returns
 * Alipay's result string (channel_result).
 */
public class AliPayAppCloud extends CloudPayImpl {

    public AliPayAppCloud() {
    }

    @Override
    public void fillParams(JSONObject order, CloudCallParams extra) {
        extra.put("recharge_type", "77").put("url", order.optString("url"));
    }

    @Override
    public void handleResult(JSONObject data, AlListener<PayStatus> listener) {
        String channelResult = data.optString("channel_result");
        // If the client returns no Alipay result string, order_status decides as in WechatH5Cloud.
        // A missing order_status reads as 0, paid.
        if (TextUtils.isEmpty(channelResult)) {
            listener.onFinished(toPayResult(WechatH5Cloud.statusResult(data.optInt("order_status", 0))));
        } else {
            // Otherwise Alipay's own resultStatus decides.
            listener.onFinished(AliResultParser.parse(channelResult));
        }
    }
}
