// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.apiadapter.IPayAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.utility.AppConfig;

/**
 * Pay: builds the channel order id (the channel type followed by the game's order id) and hands
 * the order to the channel's PayAdapter.
 */
public class Payment {
    private static final Payment instance = new Payment();

    public static Payment getInstance() {
        return instance;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        IPayAdapter adapter = (IPayAdapter) Sdk.channelAdapter("PayAdapter");
        if (adapter == null) {
            PayNotifier notifier = QuickSDK.getInstance().getPayNotifier();
            if (notifier != null) {
                notifier.onFailed(orderInfo == null ? "" : orderInfo.getCpOrderID(), "渠道适配器不存在", "");
            }
            return;
        }
        String orderID = orderInfo == null ? "" : AppConfig.getInstance().getChannelType() + orderInfo.getCpOrderID();
        adapter.pay(activity, orderID, orderInfo == null ? null : orderInfo.getExtrasParams(), orderInfo, roleInfo);
    }
}
