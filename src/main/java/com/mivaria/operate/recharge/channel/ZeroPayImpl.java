package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * An order of zero money: the placed server order is all there is to pay.
 */
public class ZeroPayImpl extends AbsPayImpl {

    public ZeroPayImpl() {
    }

    @Override
    public void startPay(Activity activity, JSONObject order, AlListener<PayStatus> listener) {
        // Nothing is opened or asked of the player, and the order is reported paid (0) as soon as
        // pay starts.
        listener.onFinished(toPayResult(new AlResult<Void>(0, true,
                Res.getString(Res.string("thee_ope_pay_status_success_details")))));
    }
}
