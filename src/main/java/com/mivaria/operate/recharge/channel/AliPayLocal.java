package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * Alipay on this device: the server order's pay url is opened (Alipay app or browser); the outcome
 * is asked from the server when the player comes back, like WeChat H5.
 */
public class AliPayLocal extends AbsPayImpl {

    public AliPayLocal() {
    }

    @Override
    public void startPay(Activity activity, JSONObject order, AlListener<PayStatus> listener) {
        try {
            // Opening the url only hands the player over and says nothing about the payment, so
            // the result is processing (2).
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.optString("url"))));
            listener.onFinished(toPayResult(new AlResult<Void>(2, true,
                    Res.getString(Res.string("thee_ope_pay_status_processing_details")))));
        } catch (Exception e) {
            AlLog.e(e, "open alipay url failed: %s", e.getMessage());
            listener.onFinished(toPayResult(new AlResult<Void>(3, false,
                    Res.getString(Res.string("thee_ope_pay_impl_ali_pay_system_abnormal")))));
        }
    }
}
