/*
 * Base class for payment implementations that hand the payment to a cloud action and not to a
 * direct request. startPay builds "sdk/iab" call parameters with pay_impl 2, the merged provider
 * and order params, client info and a from-path. It then starts CloudPayFragment through
 * CloudActionCaller. The callback checks for result args and an order_id and stores the id on the
 * order. Code 0 is passed to the subclass's handleCloudResult, code 2 becomes processing, and
 * other codes fail. resultForCode gives subclasses a shared mapping from status codes 0–3 to
 * results.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.cloud.CloudActionCaller;
import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.CloudPayFragment;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.util.HashMap;

import org.json.JSONObject;

abstract class RawPayImpl extends AbsPayImpl {
    public RawPayImpl() {}

    @Override
    public void processPayment(Activity activity, PlatformOrder o, JSONObject data, AlListener<PayStatus> listener) {
        AlLog.v("[CLOUD] cloud pay request sent to user client...");
    }

    @Override
    public void startPay(Activity activity, final PlatformOrder o, final AlListener<PayStatus> listener) {
        // Params are merged as in OrderPoster.buildRequest: order params override provider params
        // that share a key, and client info is added last.
        HashMap data = OperateProvider.getInstance().getParams();
        data.putAll(o.params);
        data.put("client", OperateProvider.getInstance().getCloudProvider().getClient().getInfo());
        Bundle callParams = new CloudCallParams("sdk/iab")
                .put("pay_impl", 2)
                .putAll(data)
                .fromPath(new FromPathBuilder()
                        .append(Res.getString(Res.string("thee_ope_cloud_path_iab_page")))
                        .build()
                ).build();

        CloudActionCaller.start(activity, CloudPayFragment.class, callParams, (code, message, args) -> {
            AlLog.v("[CLOUD] cloud pay finished, code: %s, message: %s, data: %s", code, message, args);

            // Without result args, the cloud code is kept but success is forced to false.
            if (args == null) {
                listener.onFinished(toPayStatus(new AlResult(code, false, Res.getString(Res.string("thee_ope_cloud_result_missing_data")))));
                return;
            }

            String orderId = args.optString("order_id");
            if (TextUtils.isEmpty(orderId)) {
                listener.onFinished(toPayStatus(new AlResult(code, false, Res.getString(Res.string("thee_ope_cloud_result_no_order_id")))));
                return;
            }

            // The id is stored before the code is checked, so even a processing or failed result
            // leaves the order with the id that later inquiries read.
            o.setOrderId(orderId);

            if (code == 0) {
                handleCloudResult(args, listener);
            } else if (code == 2 /* processing */) {
                // Processing is reported with success true and code 2, the value PlatformPay uses
                // to start inquiries when the activity resumes.
                listener.onFinished(toPayStatus(new AlResult(2, true, Res.string("thee_ope_pay_status_processing_details"))));
            } else {
                listener.onFinished(toPayStatus(new AlResult(code, false, message)));
            }
        });
    }

    /**
     * Called only for code 0 after order_id has been stored; the subclass must finish by calling
     * listener.
     */
    public abstract void handleCloudResult(JSONObject args, AlListener<PayStatus> listener);

    /**
     * Maps 0 to success, 1 to cancelled, 2 to processing (success true) and 3 to failed. Any other
     * code, such as 4, returns null, which the caller must handle.
     */
    public AlResult<Void> resultForCode(int code) {
        if (code == 0) {
            return new AlResult<Void>(0, true, Res.string("thee_ope_pay_status_success_details"));
        } else if (code == 1) {
            return new AlResult<Void>(1, false, Res.string("thee_ope_pay_status_cancelled_details"));
        } else if (code == 2) {
            return new AlResult<Void>(2, true, Res.string("thee_ope_pay_status_processing_details"));
        } else if (code == 3) {
            return new AlResult<Void>(3, false, Res.string("thee_ope_cloud_result_order_status_failed"));
        }

        return null;
    }
}
