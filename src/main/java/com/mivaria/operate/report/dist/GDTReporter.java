package com.mivaria.operate.report.dist;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;

/**
 * The GDT conversion channel. No GDT SDK is part of this build, so the conversions are only
 * written to the log once init has run.
 */
public class GDTReporter {

    public static boolean initialized;

    /**
     * Until this runs, both report methods do nothing.
     */
    public static void init() {
        initialized = true;
        AlLog.v("[GDT-CONVERTOR] initialized");
    }

    public static void reportRegister(boolean first) {
        // Only the first registration counts; repeats are ignored.
        if (!initialized || !first) {
            return;
        }
        AlLog.v("[GDT-CONVERTOR] ####### onEventRegister");
    }

    public static void reportPurchase(OrderModel order, int resultCode, String payChannel, int moneyFen) {
        // Only result code 0 is logged as a purchase; order must not be null.
        if (!initialized || resultCode != 0) {
            return;
        }
        AlLog.v("[GDT-CONVERTOR] ####### onPurchase: %s, %s, %s", order.getPayId(), payChannel, moneyFen);
    }
}
