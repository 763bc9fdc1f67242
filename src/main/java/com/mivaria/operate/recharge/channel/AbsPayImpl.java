/*
 * Base flow for one payment. createImpl picks the implementation, and pay runs the checks. doPay
 * posts the order to the server and hands the returned order JSON to the subclass's startPay, then
 * finishPay turns the outcome into a PayStatus result for the listener. Subclasses adjust the flow
 * through validateOrder, checkChannel, buildExtraParams, isOrderValid and startPay, or by
 * replacing doPay. The order and status objects are the shared ones held by ApiRecharge.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.cloud.CloudConfig;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.recharge.order.OrderPoster;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsPayImpl {

    /**
     * The three registries map recharge type strings to classes: the local one is used when the
     * cloud client is off, and the cloud and raw ones are chosen by the cloud system type.
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> localImpls =
            new ChainedMap<String, Class<? extends AbsPayImpl>>()
                    .chain("54", WechatH5Local.class)
                    .chain("77", AliPayLocal.class);
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> cloudImpls =
            new ChainedMap<String, Class<? extends AbsPayImpl>>()
                    .chain("54", WechatH5Cloud.class)
                    .chain("71", AliPayH5Cloud.class)
                    .chain("77", AliPayAppCloud.class);
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> rawImpls =
            new ChainedMap<String, Class<? extends AbsPayImpl>>()
                    .chain("54", WechatH5Raw.class)
                    .chain("77", AliPayRaw.class);

    public ProgressDialog progressDialog;

    /**
     * A zero-pay order gets ZeroPayImpl whatever the type. With the cloud client enabled, a
     * missing config or a system type other than 1 or 2 yields null. Example: type "77" with cloud
     * enabled and system type 2 creates AliPayRaw, and with cloud disabled it creates AliPayLocal.
     */
    public static AbsPayImpl createImpl(String recharge_type) {
        if (ApiRecharge.getInstance().getOrder().isZeroPay()) {
            return new ZeroPayImpl();
        }
        if (OperateProvider.getInstance().getCloudProvider().getClient().isCloudEnabled()) {
            CloudProvider cloud = OperateProvider.getInstance().getCloudProvider();
            CloudConfig config = cloud.getConfig();

            AlLog.v("[Cloud] create pay impl, client: %s, config: %s", cloud.getClient(), config);
            if (config == null) {
                return null;
            }

            int sysType = config.getSystemType();
            if (1 == sysType) {
                return Reflect.newInstance(cloudImpls.get(recharge_type));
            }

            if (2 == sysType) {
                return Reflect.newInstance(rawImpls.get(recharge_type));
            }
            return null;
        }
        return Reflect.newInstance(localImpls.get(recharge_type));
    }

    public final ApiRecharge api() {
        return ApiRecharge.getInstance();
    }

    public final OrderModel getOrder() {
        return api().getOrder();
    }

    public final PayStatus getPayStatus() {
        return api().getPayStatus();
    }

    public AlResult<Void> validateOrder(OrderModel order) {
        return AlResult.OK;
    }

    public Map<String, String> buildExtraParams() {
        return new HashMap<>();
    }

    public AlResult<Void> checkChannel(String pay_channel) {
        return AlResult.OK;
    }

    /**
     * When checkPayable fails the message is only toasted and the listener is not called. An
     * invalid mark sets code 5 on the shared PayStatus and reports a code 5 failure before any
     * order is posted.
     */
    public final void pay(Activity activity, OrderModel order, AlListener<PayStatus> listener) {
        AlResult<Void> result = checkPayable(order);
        if (!result.success()) {
            ActivityExt.toast(result.message());
            return;
        }
        if (!order.isMarkValid()) {
            PayStatus status = getPayStatus()
                    .setCode(5)
                    .setDetails(Res.string("thee_ope_pay_status_failed_mark_abnormal_details"))
                    .setTips(Res.string("thee_ope_pay_status_failed_mark_abnormal_tips"),
                            11);
            listener.onFinished(new AlResult<>(5, false,
                    Res.string("thee_ope_pay_status_failed_mark_abnormal_details"), status));
            return;
        }
        doPay(activity, order, listener);
    }

    /**
     * Runs the checks in order and returns the first failure: network (code 184), then the
     * validateOrder hook, then the checkChannel hook for the order's pay channel.
     */
    public final AlResult<Void> checkPayable(OrderModel order) {
        if (!AlChecker.isNetworkValid()) {
            return new AlResult<>(184, false,
                    Res.string("thee_network_error_no_connection"));
        }

        AlResult<Void> result = validateOrder(order);
        if (!result.success()) {
            return result;
        }
        result = checkChannel(order.getPayChannel());

        if (!result.success()) {
            return result;
        }
        return AlResult.OK;
    }

    /**
     * The progress dialog is shown before prepare and postOrder, and each branch below ends in
     * finishPay, which hides it.
     */
    public void doPay(Activity activity, OrderModel order, AlListener<PayStatus> listener) {
        showProgress(activity);
        order.prepare();
        postOrder(activity, order, result -> {

            if (result.success()) {
                JSONObject orderData = result.data();
                // Server totals overwrite the order's values before startPay runs, so subclasses
                // can read them from getOrder().
                order.setOrderId(orderData.optString("order_id"));
                order.setTotalMoney(orderData.optInt("total_money"));
                order.setTotalMoneyFloat(orderData.optDouble("total_money_float"));
                // Code -3088 finishes at once with the post result and skips startPay.
                if (result.code() == -3088) {
                    finishPay(result, listener);
                } else {
                    startPay(activity, orderData, payResult -> {
                        finishPay(payResult, listener);
                    });
                }
            } else {
                finishPay(result, listener);
            }

            // Runs as soon as startPay has been called, so for that branch the report carries the
            // post result's code rather than the payment outcome, and it reads the order held by
            // ApiRecharge.
            if (order.isZeroPay()) {
                DistReporter.reportPurchase(api().getOrder(), result.code());
            }
        });
    }

    public abstract void startPay(Activity activity, JSONObject order, AlListener<PayStatus> listener);

    /**
     * Every failure is reported with code 3, and the server's own code is dropped. A successful
     * post still fails if the goods don't match the memo, or if order_id or url is empty and the
     * code is not -3088. Example: code 0 with an order_id and an empty url gives the "e_data"
     * failure.
     */
    public void postOrder(Activity activity, final OrderModel order,
                          final AlListener<JSONObject> listener) {
        Map<String, String> extra = buildExtraParams();
        new OrderPoster().post(activity, order, extra, result -> {
            if (result.success()) {
                if (order.matchesMemoGoods()) {
                    if (isOrderValid(result.data())
                            || result.code() == -3088) {
                        listener.onFinished(result);
                    } else {
                        listener.onFinished(new AlResult<>(3, false,
                                Res.string("thee_ope_pay_status_failed_details_e_data")));
                    }
                } else {
                    listener.onFinished(new AlResult<>(3, false,
                            Res.string("thee_ope_pay_status_failed_coupon_money_abnormal")));
                }
            } else {
                listener.onFinished(new AlResult<>(3, false,
                        result.message()));
            }

        });
    }

    public boolean isOrderValid(JSONObject data) {
        return new JSONLint()
                .notEmpty("order_id")
                .notEmpty("url")
                .on(data);
    }

    /**
     * Updates the shared PayStatus first, then notifies the listener, then hides the progress
     * dialog.
     */
    public final void finishPay(AlResult<?> result, AlListener<PayStatus> listener) {
        getPayStatus()
                .setCode(result.code())
                .setMessage(result.message());

        listener.onFinished(toPayResult(result));
        dismissProgress();
    }

    /**
     * Wraps the result with a new PayStatus that carries only its code and message, apart from the
     * shared one.
     */
    public final AlResult<PayStatus> toPayResult(AlResult<?> result) {
        return new AlResult<>(result,
                new PayStatus(result.code())
                        .setMessage(result.message()));
    }

    /**
     * Keeps one dialog per instance: creates it once, then re-shows it only if it is hidden.
     */
    public final void showProgress(Activity activity) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The field is cleared only after a dismiss that succeeds. A dialog that is already hidden, or
     * whose dismiss throws, stays referenced and is shown again by the next showProgress.
     */
    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignored) {}
        }
    }
}
