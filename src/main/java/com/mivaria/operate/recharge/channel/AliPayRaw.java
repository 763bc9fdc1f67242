/*
 * Turns the result data of a raw cloud payment into a PayStatus result for the listener.
 */
package com.mivaria.operate.recharge.channel;

import android.text.TextUtils;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

public class AliPayRaw extends RawPayImpl {
    @Override
    public void handleResult(JSONObject dataMap, AlListener<PayStatus> listener) {
        // A missing order_status defaults to 9, which toStatusResult does not map, so the result
        // comes from parsing channel_result instead; an empty channel_result gives a code 3
        // failure.
        AlResult<Void> result = toStatusResult(dataMap.optInt("order_status", 9));
        if (result != null) {
            listener.onFinished(toPayResult(result));
        } else {
            String data = dataMap.optString("channel_result");
            if (TextUtils.isEmpty(data)) {
                listener.onFinished(new AlResult<>(3,
                        false, Res.string("thee_ope_cloud_result_no_channel_result")));
            } else {
                listener.onFinished(AliResultParser.parse(data));
            }
        }
    }
}
