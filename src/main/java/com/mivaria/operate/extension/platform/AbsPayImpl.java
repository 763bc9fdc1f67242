package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

import org.json.JSONObject;

/**
 * Pay channel of the user centre's own orders (the page's pay request): places the order on the
 * platform (trade-placeOrder), then the channel processes the server's answer.
 */
public abstract class AbsPayImpl {

    public ProgressDialog progressDialog;

    /**
     * Only WeChat H5 ("54") is a channel of the user centre here; others give null.
     */
    public static AbsPayImpl createPayImpl(String channel, String type) {
        if ("54".equals(channel)) {
            return new WechatH5Local();
        }
        return null;
    }

    /**
     * A failed validation is reported to the listener at once, and no order is placed on the
     * platform.
     */
    public void payOrder(Activity activity, PlatformOrder o, AlListener<PayStatus> listener) {
        AlResult<Void> result = validatePayment();
        if (!result.success()) {
            listener.onFinished(toPayStatus(result));
            return;
        }
        startPay(activity, o, listener);
    }

    public void startPay(final Activity activity, final PlatformOrder o, final AlListener<PayStatus> listener) {
        // Every failure path below closes this dialog. On success it is left open for
        // processPayment to close.
        progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        new OrderPoster().buildRequest(activity, o, result -> {
            if (!result.success()) {
                dismissProgress();
                listener.onFinished(toPayStatus(result));
                return;
            }
            JSONObject data = result.data();
            if (!isPaid(data)) {
                dismissProgress();
                // An order answer without data counts as a failure with code 3, so no channel ever
                // sees a null answer.
                listener.onFinished(toPayStatus(new AlResult<Void>(3, false,
                        Res.getString(Res.string("thee_ope_pay_status_failed_details_e_data")))));
                return;
            }
            // The server's order id replaces the page's id before the channel runs. optString
            // gives "" when the field is missing.
            o.setOrderId(data.optString("order_id"));
            processPayment(activity, o, data, listener);
        });
    }

    public abstract void processPayment(Activity activity, PlatformOrder o, JSONObject data, AlListener<PayStatus> listener);

    /** Whether the placed order's answer carries what the channel needs to go on. */
    public boolean isPaid(JSONObject data) {
        return data != null;
    }

    public AlResult<Void> validatePayment() {
        return AlResult.OK;
    }

    public final AlResult<PayStatus> toPayStatus(AlResult<?> result) {
        return new AlResult<>(result, new PayStatus(result.code()).setMessage(result.message()));
    }

    public final void dismissProgress() {
        // This does nothing when no dialog is showing, so calling it twice is harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                // The field is cleared only after a dismiss that did not throw. If dismiss throws,
                // the reference is kept.
                progressDialog = null;
            } catch (Exception ignored) {
            }
        }
    }
}
