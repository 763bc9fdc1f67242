// Stand-in for the ByteDance ad conversion SDK (com.bytedance.ads.convert), an ad service: plain,
// called members only; events are recorded in BDConvert.INSTANCE.events.
package com.bytedance.ads.convert.event;

import com.bytedance.ads.convert.BDConvert;

public class ConvertReportHelper {

    public static void onEventRegister(String method, boolean success) {
        BDConvert.INSTANCE.events.add("register:" + method + ":" + success);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        BDConvert.INSTANCE.events.add("purchase:" + type + ":" + name + ":" + num + ":" + channel + ":"
                + currency + ":" + success + ":" + amount);
    }
}
