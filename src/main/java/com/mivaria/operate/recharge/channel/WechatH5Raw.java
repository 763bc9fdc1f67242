package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * WeChat pay on a raw cloud device: the user's client places and pays the order itself.
 */
public class WechatH5Raw extends RawPayImpl {

    public WechatH5Raw() {
    }

    @Override
    public void handleResult(JSONObject data, AlListener<PayStatus> listener) {
        // A missing order_status reads as 9 here, not 0. Where toStatusResult gives null, the
        // order ends as failed (3).
        AlResult<Void> result = toStatusResult(data.optInt("order_status", 9));
        listener.onFinished(toPayResult(result != null ? result
                : new AlResult<Void>(3, false, Res.getString(Res.string("thee_ope_cloud_result_order_status_failed")))));
    }
}
