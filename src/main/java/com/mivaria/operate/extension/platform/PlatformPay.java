/*
 * Runs a payment requested from JavaScript and follows it up with status inquiries. startPay
 * parses and validates a PlatformOrder, picks an AbsPayImpl by channel and type, and reports the
 * first outcome through Listener.onIntermediateResult. When that outcome is code 2 (processing),
 * registerLifecycle watches the paying activity, and each time it resumes while lastCode is not 0,
 * startInquiry polls OrderInquiry. The inquiry result goes out through notifyResult as
 * onFinalResult. The shared fields order, listener, lastCode, inProgress and lifecycleCallback are
 * reset by every startPay call.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONStringer;

public class PlatformPay {
    public PlatformOrder order;
    public Listener listener;
    public ActivityLifecycle lifecycleCallback;
    /**
     * Set to -1 by startPay and updated by the pay callback and by inquiries; a value of 0 stops
     * further inquiries on resume.
     */
    public int lastCode;
    /**
     * Keeps a second resume from starting an overlapping inquiry while one is still running.
     */
    public boolean inProgress;

    public static int lastCodeOf(PlatformPay pay) {
        return pay.lastCode;
    }

    /**
     * Shows a progress dialog and polls the order. Code 0 reports success and unregisters the
     * resume callback. Code 2 reports still-processing and keeps the callback, so the next resume
     * inquires again. Any other code reports failure with the server message.
     */
    public final void startInquiry(final Activity activity) {
        if (inProgress) {
            return;
        }

        inProgress = true;

        final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_pay_inquiring"));
        AlListener listener = result -> {
            AlLog.v("///////*******: %s", result);
            lastCode = result.code();

            // The first argument reaches onFinalResult as its success flag, so code 2 is reported
            // with true as well as code 0.
            if (lastCode == 0) {
                notifyResult(true, 0, Res.getString(Res.string("thee_ope_pay_status_success_subject")));
                unregisterLifecycle(activity);
            } else if (lastCode == 2) {
                notifyResult(true, 2, Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
            } else {
                notifyResult(false, lastCode, result.message());
            }

            // The dialog is dismissed and the guard cleared in every branch, so a later resume can
            // inquire again.
            dialog.dismiss();
            inProgress = false;
        };

        new OrderInquiry(order.getOrderId(), listener).poll();
    }

    public final void registerLifecycle(final Activity activity) {
        // re-check the order status when the user comes back to the paying activity
        lifecycleCallback = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity rumorActivity) {
                super.onActivityResumed(rumorActivity);

                // Only the activity passed to registerLifecycle triggers an inquiry. For example,
                // after the pay callback reports 2, lastCode stays -1, so the user's return to
                // that activity starts startInquiry.
                if (activity == rumorActivity && PlatformPay.lastCodeOf(PlatformPay.this) != 0) {
                    PlatformPay.inquire(PlatformPay.this, rumorActivity);
                }
            }
        };

        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    public final void unregisterLifecycle(Activity activity) {
        // The null check makes repeated calls, such as from release after a success, do nothing.
        if (lifecycleCallback != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
            lifecycleCallback = null;
        }
    }

    public static void inquire(PlatformPay pay, Activity activity) {
        pay.startInquiry(activity);
    }

    /**
     * create a listener wrap a web view instance, and operate it's javascript callbacks
     * @param webView the web view instance which need be wrapped
     * @param jsMethod javascript callback method. if you don't want inspect pay status, can pass an empty or null string
     * @return listener instance for pass to {@link PlatformPay#startPay(Activity, String, Listener)}
     */
    public static Listener createJsListener(final AlWebView webView, final String jsMethod, final String jsInquiryMethod) {
        // Intermediate results go to jsMethod and final inquiry results go to jsInquiryMethod.
        // Each call passes one JSON object with the keys success, code, message and orderId.
        return new Listener() {
            @Override
            public void onIntermediateResult(boolean shouldInquiry, int code, String message, String orderId) {
                invokeJs(jsMethod, shouldInquiry, code, message, orderId);
            }

            @Override
            public void onFinalResult(boolean success, int code, String message, String orderId) {
                invokeJs(jsInquiryMethod, success, code, message, orderId);
            }

            public final void invokeJs(String method, boolean success, int code, String message, String orderId) {
                // With a null web view or an empty method name, the result is silently dropped.
                if (webView == null || TextUtils.isEmpty(method)) {
                    return;
                }

                JSONStringer jsonStringer = new JSONStringer();

                try {
                    String data = jsonStringer.object()
                            .key("success").value(success)
                            .key("code").value(code)
                            .key("message").value(message)
                            .key("orderId").value(orderId)
                            .endObject()
                            .toString();

                    webView.invokeJsMethod(method, data);
                } catch (JSONException ignored) {
                }
            }
        };
    }

    /**
     * The order is rebuilt from the JS args, and all per-payment state is cleared before
     * validation. The listener is stored only once the order passes validation.
     */
    public void startPay(Activity activity, String args, Listener listener) {
        AlLog.v("[FAB] receive js pay request: %s", args);

        order = new PlatformOrder(args);

        inProgress = false;
        lastCode = -1;
        lifecycleCallback = null;
        this.listener = null;

        AlLog.v("[FAB] create order from js args: %s", order);

        final int msgRes = order.validate();
        // validate returns 0 for a valid order, otherwise a string resource id. That id is only
        // toasted, and the listener is never called.
        if (msgRes == 0) {
            this.listener = listener;

            // A null impl means no implementation matches the channel and type, which is reported
            // as code 3 with the no-channel text.
            final AbsPayImpl payImpl = AbsPayImpl.createPayImpl(order.getChannel(), order.getType());

            // This id is read before payment runs, while notifyResult reads order.getOrderId()
            // again at inquiry time, so an id set during payment shows up only in final results.
            final String orderId = order.getOrderId();
            if (payImpl != null) {
                payImpl.payOrder(activity, this.order, result -> {
                    int code = result.code();

                    PlatformPay.this.listener.onIntermediateResult(result.success(), code, result.message(), orderId);

                    // Code 2 defers the outcome to inquiries on resume and leaves lastCode at -1.
                    // Any other code is stored, so a later resume inquires only if it is non-zero.
                    if (code == 2) {
                        registerLifecycle(activity);
                    } else {
                        lastCode = code;
                    }
                });
            } else {
                PlatformPay.this.listener.onIntermediateResult(
                        false,
                        3,
                        Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")),
                        orderId
                );
            }
        } else {
            ActivityExt.toast(msgRes);
        }
    }

    /**
     * Removes the resume callback so no inquiry fires after the caller is done with this payment.
     */
    public void release(Activity activity) {
        unregisterLifecycle(activity);
    }

    public final void notifyResult(boolean shouldInquiry, int code, String message) {
        listener.onFinalResult(shouldInquiry, code, message, order.getOrderId());
    }

    /**
     * onIntermediateResult carries the pay implementation's first answer, and onFinalResult
     * carries each inquiry answer.
     */
    public interface Listener {
        void onIntermediateResult(boolean shouldInquiry, int code, String message, String orderId);
        void onFinalResult(boolean success, int code, String message, String orderId);
    }
}
