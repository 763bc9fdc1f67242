/*
 * Runs on the main thread after an order succeeds, passing the order-filled pay params to the
 * AimiIPay implementation.
 */
package com.dralelin.sdk;

public class PayResumeTask implements Runnable {
    public final OrderPayCallback orderCallback;

    public PayResumeTask(OrderPayCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    @Override
    public void run() {
        orderCallback.pay.pay(orderCallback.params);
    }
}
