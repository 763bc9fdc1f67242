package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * WeChat H5 pay on this device: the server order's weixin:// url is opened in the WeChat app.
 */
public class WechatH5Local extends WechatBase {
    public static final String WECHAT_SCHEME = "weixin://";

    public WechatH5Local() {
    }

    @Override
    public void startPay(Activity activity, JSONObject order, AlListener<PayStatus> listener) {
        String url = order.optString("url");
        // optString gives "" for a missing url, which fails the prefix check, so such an order
        // ends with code 3 and nothing is launched. Otherwise the listener is handed to
        // launchWechat.
        if (url.startsWith(WECHAT_SCHEME)) {
            launchWechat(activity, url, listener);
        } else {
            listener.onFinished(toPayResult(new AlResult<Void>(3, false,
                    Res.getString(Res.string("thee_ope_pay_impl_wechat_error_miss_protocol")))));
        }
    }
}
