/*
 * Fans conversion tracking out to the GDT, BD and KS reporters. Init and launch-event reporting
 * wait for a device OAID, and purchases are converted into the money form each reporter expects.
 * While the OAID is still empty, both calls postpone their work on the main handler; the report
 * waits 800 ms longer than the init, so when both are scheduled together it runs after the SDKs
 * are set up. The order's pending flag keeps a purchase from being reported twice.
 */
package com.mivaria.operate.report.dist;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkPreference;

public class DistReporter {
    public static final int INIT_DELAY_MILLIS = 5000;
    public static final String FIRST_START_KEY = "KEY_FIRST_START";

    public static void init(Activity activity) {
        // An Exception from one SDK init skips the inits after it in this order; it is logged and
        // never reaches the caller.
        Runnable init = () -> {
            try {
                GDTReporter.init();
                BDReporter.init(activity);
                KSReporter.init();
                AlLog.v("[DIST-CONVERTOR] SDK initialized");
            } catch (Exception e) {
                AlLog.e("[DIST-CONVERTOR] initImpl failed", e);
            }
        };
        String oaID = OperateProvider.getInstance().getDeviceProvider().getOaId();
        AlLog.v("[DIST-CONVERTOR] start initImpl, android_id:%s, oaId:%s", OperateProvider.getInstance().getDeviceProvider().getAndroidId(), oaID);
        if ( TextUtils.isEmpty(oaID) ) {
            // 如果OAId还没有初始化完成，先不要注册sem
            AlLog.v("[DIST-CONVERTOR] got empty OAId, initImpl after 5s...");
            // There is a single retry: if the OAID is still empty after 5000 ms, the SDKs are
            // initialised anyway.
            AlContext.mainHandler.postDelayed(init, 5000);
        } else {
            init.run();
        }
    }

    /**
     * 上报注册与登录事件，首次启动时额外上报注册事件
     */
    public static void reportLaunchEvents() {
        // Read before any delay, so a postponed report still uses this launch's value; it defaults
        // to true when the key has never been written.
        final boolean firstStart = SdkPreference.get(FIRST_START_KEY, true);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                GDTReporter.reportRegister(firstStart);
                BDReporter.reportRegister(firstStart);
                KSReporter.reportRegister(firstStart);
                if (firstStart) {
                    // Cleared only after all three register calls, so later launches pass false
                    // and every reporter skips the register event.
                    SdkPreference.set(FIRST_START_KEY, false);
                }
            }
        };
        if (TextUtils.isEmpty(OperateProvider.getInstance().getDeviceProvider().getOaId())) {
            // 如果OAId还没有初始化完成，先不要注册sem
            AlLog.v("[DIST-CONVERTOR] OAId empty, delay %dms to report %s event", INIT_DELAY_MILLIS + 800L, (firstStart ? "register + login" : "login"));
            // INIT_DELAY_MILLIS + 800 gives 5800 ms, which is 800 ms past the delayed init in
            // init().
            AlContext.mainHandler.postDelayed(report, INIT_DELAY_MILLIS + 800L);
        }else{
            report.run();
        }
    }

    /**
     * 上报充值事件，每个订单只上报一次
     */
    public static void reportPurchase(OrderModel order, int resultCode) {
        // pending marks an order as already reported; this method sets it at the end.
        if(order == null || order.pending || TextUtils.isEmpty(order.getPayId())) {
            // 1. 订单不存在
            // 2. 订单已上报过
            // 3. 支付id为空时不上报
            return;
        }
        int totalMoney = order.getTotalMoney();
        double totalMoneyFloat = order.getTotalMoneyFloat();
        // Rounding to hundredths absorbs floating-point error: 12.34 gives 1234 whether the
        // product lands slightly above or slightly below.
        int totalMoneyFen = (int) Math.round(totalMoneyFloat * 100);
        // Only the integer total is checked, so an order whose integer total is zero is skipped
        // even if its float amount is positive.
        if(totalMoney <= 0) {
            AlLog.v("[DIST-CONVERTOR] order totalMoneyFen is : %s, totalMoney is : %s", totalMoneyFen, totalMoney);
            return;// 充值金额为0则不上报
        }

        String payChannel;
        String channelId = order.getChannelId();
        // Channel ids 77 and 71 get the first payment label; any other id, including an empty one,
        // gets the second.
        if(!TextUtils.isEmpty(channelId) && (channelId.equals("77") || channelId.equals("71"))) {
            payChannel = "alipay";
        }else{
            payChannel = "wechat";
        }
        AlLog.v("[DIST-CONVERTOR] onEventPurchase, payId: %s, commodity: %s,channelId: %s, "
                +
                "success: %s, totalMoneyFloat: %s, totalMoney: %s, totalMoneyFen: %s ",
                order.getPayId(), order.getGoods(), payChannel, resultCode == 0, totalMoneyFloat, totalMoney, totalMoneyFen);
        // Each reporter gets a different amount form: GDT the rounded hundredths, BD the integer
        // total, KS the raw float.
        GDTReporter.reportPurchase(order, resultCode, payChannel, totalMoneyFen);
        BDReporter.reportPurchase(order, resultCode, payChannel, totalMoney);
        KSReporter.reportPurchase(resultCode, totalMoneyFloat);
        order.pending = true;
    }
}
