/*
 * Runs one recharge at a time through a shared instance. recharge checks that no payment is
 * running, that the player is logged in and that the order validates. It then stores the order,
 * listener and activity, sets paying, and either pays at once for a zero order or shows the order
 * dialog. The dialog's buttons call pay with a channel, and closing or cancelling it ends the
 * order as cancelled (1). A processing answer (2) waits for the same activity to resume, then
 * inquire asks the server. finish is the single exit: the paying flag lets it answer the game only
 * once per order.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.platform.OrderInquiry;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * Game recharge: checks the order, lets the player choose the pay channel in the order dialog,
 * pays through the channel's {@link AbsPayImpl} and answers the game. A channel that hands the
 * player to another app answers "processing" (2); the order's state is then asked from the server
 * when the game comes back to the foreground.
 */
public class ApiRecharge {
    public static final String CHANNEL_WECHAT = "54";
    public static final String CHANNEL_ALIPAY = "77";

    /**
     * Created on the first getInstance call and kept for the process, so all of its fields carry
     * over between orders.
     */
    public static ApiRecharge instance;

    public OrderModel order;
    /**
     * -1 until a channel or finish sets a real code.
     */
    public PayStatus payStatus = new PayStatus(-1);
    public TheeListener listener;
    public Activity activity;
    public Dialog orderDialog;
    public ActivityLifecycle inquiryCallback;
    /**
     * True from an accepted recharge until finish runs; it blocks new recharges and lets finish
     * act only once.
     */
    public boolean paying;
    /**
     * Set by every paid finish and cleared only by clearPendingRecharge; a new recharge does not
     * reset it.
     */
    public boolean pendingRecharge;

    public static ApiRecharge getInstance() {
        if (instance == null) {
            instance = new ApiRecharge();
        }
        return instance;
    }

    public OrderModel getOrder() {
        return order;
    }

    public PayStatus getPayStatus() {
        return payStatus;
    }

    public boolean hasPendingRecharge() {
        return pendingRecharge;
    }

    public void clearPendingRecharge() {
        pendingRecharge = false;
    }

    public void recharge(Activity activity, TheeOrder theeOrder, TheeListener listener) {
        AlLog.v("[PAY] recharge: %s", theeOrder);
        // A second call while one is running is rejected with code 3 and leaves the running order
        // untouched.
        if (paying) {
            String message = Res.getString(Res.string("thee_ope_pay_error_repeat_call"));
            ActivityExt.toast(message);
            listener.onResult(false, 3, message);
            return;
        }
        if (!ApiAccount.isLoggedIn()) {
            listener.onResult(false, 3, Res.getString(Res.string("thee_ope_pay_status_abort_login_status_changed")));
            return;
        }
        OrderModel model = new OrderModel(theeOrder);
        // A non-zero result is used as a string resource id for the message shown and returned.
        int error = model.validate();
        if (error != 0) {
            String message = Res.getString(error);
            ActivityExt.toast(message);
            listener.onResult(false, 3, message);
            return;
        }
        // The state must be stored before pay or the dialog, because the channel and lifecycle
        // callbacks read these fields.
        this.order = model;
        this.payStatus = new PayStatus(-1);
        this.listener = listener;
        this.activity = activity;
        this.paying = true;
        // A zero order skips the dialog. pay(null) then runs with no dialog, so a missing
        // implementation ends the order with code 3 instead of only toasting.
        if (model.isZeroPay()) {
            pay(null);
        } else {
            showOrderDialog();
        }
    }

    public final void showOrderDialog() {
        orderDialog = new Dialog(activity, Res.style("thee.Operate.Theme.Dialog.Content.Translucent")) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(Res.layout("thee_ope_pay_order_dialog"));
                ((TextView) findViewById(Res.id("thee_ope_pay_order_id_tv_goods"))).setText(order.getGoods());
                ((TextView) findViewById(Res.id("thee_ope_pay_order_id_tv_money"))).setText(String.valueOf(order.getMoney()));
                findViewById(Res.id("thee_ope_pay_order_id_tv_wechat")).setOnClickListener(v -> pay(CHANNEL_WECHAT));
                findViewById(Res.id("thee_ope_pay_order_id_tv_alipay")).setOnClickListener(v -> pay(CHANNEL_ALIPAY));
                findViewById(Res.id("thee_ope_pay_order_id_iv_close")).setOnClickListener(v -> cancel());
            }
        };
        // Touching outside does nothing; only the close icon or the back key cancels, which runs
        // the cancel listener below.
        orderDialog.setCanceledOnTouchOutside(false);
        // Cancelling reports code 1. finish removes this listener before dismissing, so closing
        // the dialog after a real result never reports a cancel as well.
        orderDialog.setOnCancelListener(d -> finish(1, false, Res.getString(Res.string("thee_ope_pay_status_cancelled_details"))));
        orderDialog.show();
        // Paired with onShowSourceHidden in finish, which runs only while orderDialog is still
        // set.
        OperateProvider.getInstance().getFabController().onShowSourceShown(FabController.ShowSource.PAY_DIALOG);
    }

    /**
     * Pays with the channel chosen (null for a zero order). A failed check of the channel only
     * toasts, and the order dialog stays for another choice.
     */
    public final void pay(String channel) {
        // The channel is recorded on the order before the implementation is looked up, even when
        // no implementation exists for it.
        order.setPayChannel(channel);
        AbsPayImpl impl = AbsPayImpl.createImpl(channel);
        if (impl == null) {
            ActivityExt.toast(Res.string("thee_ope_pay_status_failed_details_no_channel"));
            if (orderDialog == null) {
                finish(3, false, Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")));
            }
            return;
        }
        impl.pay(activity, order, result -> {
            AlLog.v("[PAY] channel result: %s, %s", result.code(), result.message());
            if (result.code() == 2) {
                payStatus.setCode(2).setMessage(result.message());
                // finish is not called here, so paying stays true and the order dialog stays open
                // while the player is in the other app.
                waitForReturn();
            } else {
                finish(result.code(), result.success(), result.message());
            }
        });
    }

    /**
     * The player paid in another app: when the game activity resumes, the order's state is asked
     * from the server (0 paid; 2 still unpaid; else failed).
     */
    public final void waitForReturn() {
        // A callback left from an earlier wait is removed, so only one inquiry is pending.
        if (inquiryCallback != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(inquiryCallback);
        }
        inquiryCallback = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Only a resume of the activity that started the recharge triggers the inquiry.
                if (resumed == activity) {
                    inquire();
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(inquiryCallback);
    }

    public final void inquire() {
        // Unregistering first keeps repeated resumes from starting a second poll.
        if (inquiryCallback != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(inquiryCallback);
            inquiryCallback = null;
        }
        new OrderInquiry(order.getPayId(), result -> {
            if (result.code() == 0) {
                finish(0, true, Res.getString(Res.string("thee_ope_pay_status_success_details")));
            } else if (result.code() == 2) {
                // Still unpaid after returning: the order ends here with code 2, and the game is
                // told it is not paid.
                finish(2, false, Res.getString(Res.string("thee_ope_pay_status_processing_details")));
            } else {
                finish(result.code(), false, TextUtils.isEmpty(result.message())
                        ? Res.getString(Res.string("thee_ope_pay_status_failed_details_unknown")) : result.message());
            }
        }).poll();
    }

    /**
     * Answers the game once: success only for a paid order (0, or -3088 when nothing was left to
     * pay), never for one still processing (2).
     */
    public final void finish(int code, boolean success, String message) {
        // Later results are ignored once the game has been answered, for example a channel reply
        // arriving after a cancel.
        if (!paying) {
            return;
        }
        paying = false;
        payStatus.setCode(code).setMessage(message);
        if (orderDialog != null) {
            Dialog dialog = orderDialog;
            orderDialog = null;
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            OperateProvider.getInstance().getFabController().onShowSourceHidden(FabController.ShowSource.PAY_DIALOG);
        }
        // success alone is not enough: success with code 2 gives paid false.
        boolean paid = success && code != 2;
        if (paid) {
            pendingRecharge = true;
        }
        // Every unpaid outcome except a cancel (1) shows its message; a paid order shows nothing.
        if (!paid && code != 1) {
            ActivityExt.toast(message);
        }
        listener.onResult(paid, code, message);
    }
}
