/*
 * Wraps the BDConvert conversion SDK. It reads an OAID from the SDK on a background thread, starts
 * the SDK from the shared sem config, and forwards register and purchase events. Every entry point
 * except the OAID fetch consults isSdkDisabled, which reads the same ConfigModel, so clearing
 * bdEnabled silences init and all event reporting. DistReporter calls init and the report methods.
 */
package com.mivaria.operate.report.dist;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bytedance.ads.convert.flat.k.a;
import com.bytedance.ads.convert.flat.k.b;
import com.bytedance.ads.convert.flat.k.d;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BDReporter {
    /**
     * Longest time, in milliseconds, that fetchTtOaId waits for the SDK's lookup before the wait
     * itself fails.
     */
    public static final int TIMEOUT_MILLIS = 3000;

    /**
     * Fetches the OAID without blocking the caller: the work runs on a new thread, and the
     * listener is called on the main thread with either AlResult.OK and the id, or code 3 and a
     * reason.
     */
    public static void fetchTtOaId(final Context context, final AlListener<String> listener) {
        new Thread(new Runnable() {
            // Posts to the main handler, so the listener never runs on this worker thread.
            private void deliver(final AlResult<String> result) {
                AlContext.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(result);
                    }
                });
            }

            @Override
            public void run() {
                b task = new b(new b.a(context));

                try {
                    // The lookup is submitted only if the flag flips from false to true, so a task
                    // whose flag is already set is not submitted again.
                    if (task.e.compareAndSet(false, true)) {
                        task.f = com.bytedance.ads.convert.flat.o.a.b.b().submit(new a(task));
                    }
                    if (task.g == null) {

                        if (task.f != null) {
                            // Blocks this worker thread for at most TIMEOUT_MILLIS; a timeout
                            // throws and is handled by the catch block.
                            d result = task.f.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                            AlLog.v("[BD-CONVERTOR] BD-SDK oaId: %s", result == null ? "" : result.a);

                            // An empty id counts as failure, so OK is never delivered with an
                            // empty string.
                            if (result != null && !TextUtils.isEmpty(result.a)) {
                                deliver(new AlResult<String>(AlResult.OK, result.a));
                                return;
                            }
                        }

                    }
                    // Reached when the lookup was skipped, gave null or gave an empty id.
                    deliver(new AlResult<String>(3, false, "bdOaId:fail to get tt oaId"));
                } catch (Throwable e) {
                    // cancel(true) interrupts a lookup still running, so it does not keep working
                    // after failure is reported.
                    if(task.f != null) {
                        task.f.cancel(true);
                    }
                    if (task.g != null) {
                        task.g.h = e.getMessage();
                    }
                    AlLog.v("[BD-CONVERTOR] get tt oaId error: %s", e.getMessage());
                    deliver(new AlResult<String>(3, false, "bdOaId:" + e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * A missing config, a missing semConfig and a false bdEnabled all count as disabled.
     */
    public static boolean isSdkDisabled() {
        ConfigModel configModel = OperateProvider.getInstance().getConfigModel();
        return !(null != configModel && null != configModel.semConfig && configModel.semConfig.bdEnabled);
    }

    public static void init(Activity activity) {
        ConfigModel.SemConfig semConfig = OperateProvider.getInstance().getConfigModel().semConfig;
        AlLog.v("[BD-CONVERTOR] ####### init BD sdk with config: %s(ttOAIDEnabled)", semConfig.ttOaIdEnabled);
        if(isSdkDisabled()) {
            return;
        }
        BDConvertConfig config = new BDConvertConfig();
        config.setAutoSendLaunchEvent(true);
        config.setEnableLog(AlLog.debuggable());
        config.setPlaySessionEnable(true);
        // ttOaIdEnabled picks the OAID source: if true, the SDK collects it itself. If false, SDK
        // collection is off and the callback supplies the device provider's id whenever the SDK
        // asks.
        if (semConfig.ttOaIdEnabled) {
            config.setEnableOAID(true);// 采用头条采集OAId逻辑
        } else {
            config.setCustomOaidCallback(() -> {
                String oaId = OperateProvider.getInstance().getDeviceProvider().getOaId();
                AlLog.v("[BD-CONVERTOR] set custom oaid for BD sdk: %s", oaId);
                return oaId;
            });//使用自己定义的oaid
            config.setEnableOAID(false);
        }
        // The Android ID comes from the device provider whichever OAID source is chosen.
        config.setCustomAndroidIDCallback(() -> {//使用自己定义的androidID
            return OperateProvider.getInstance().getDeviceProvider().getAndroidId();
        });
        BDConvert.INSTANCE.init(activity.getApplicationContext(), config, activity);
    }

    public static void reportRegister(boolean first) {
        if(isSdkDisabled() || !first) {
            return;
        }
        AlLog.v("[BD-CONVERTOR] ####### onEventRegister");
        ConvertReportHelper.onEventRegister("phone", true);
    }

    public static void reportPurchase(OrderModel order, int resultCode, String payChannel, int money) {
        if(isSdkDisabled()) {
            return;
        }
        // 如果游戏充值成功，需要调用",true"参数，失败需要传"false"
        AlLog.v("[BD-CONVERTOR] ####### onPurchase");
        // resultCode 0 is reported as success and any other code as failure; the purchase goes out
        // as one unit of the order's goods, with an empty third argument, the yuan sign and the
        // integer money that DistReporter passes.
        ConvertReportHelper.onEventPurchase("game_item", order.getGoods(), "", 1, payChannel, "¥", resultCode == 0, money);
    }
}
