/*
 * Reports registration and successful payments to the TurboAgent SDK, gated by the ksEnabled flag
 * in the shared sem config. DistReporter calls init before it sends events.
 */
package com.mivaria.operate.report.dist;

import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

public class KSReporter {
    /**
     * The SDK is disabled unless config and semConfig are present and ksEnabled is true.
     */
    public static boolean isSdkDisabled() {
        ConfigModel configModel = OperateProvider.getInstance().getConfigModel();
        if(null != configModel && null != configModel.semConfig && configModel.semConfig.ksEnabled) {
            return false;
        }
        return true;
    }

    public static void init() {
        if(isSdkDisabled()) {
            return;
        }
        AlLog.v("[KS-CONVERTOR] ##### Init with AppId: %s, AppName: %s", OperateProvider.getInstance().getConfigModel().semConfig.ksAppId, OperateProvider.getInstance().getConfigModel().semConfig.ksAppName);
        // App id and name come from semConfig; debug output is on regardless of the app's debug
        // setting.
        TurboAgent.init(TurboConfig.TurboConfigBuilder.create(AlContext.appContext())
                .setAppId(OperateProvider.getInstance().getConfigModel().semConfig.ksAppId)
                .setAppName(OperateProvider.getInstance().getConfigModel().semConfig.ksAppName)
                .setEnableDebug(true)
                .build());
    }

    public static void reportRegister(boolean first) {
        if(isSdkDisabled() || !first) {
            return;
        }
        AlLog.v("[KS-CONVERTOR] ####### onEventRegister");
        TurboAgent.onRegister();
    }

    /**
     * Only resultCode 0 is sent; failed payments are dropped rather than reported.
     */
    public static void reportPurchase(int resultCode, double moneyFloat) {
        // 如果游戏充值成功，需要调用, 失败不需要传
        if(isSdkDisabled() || (resultCode != 0)) {
            return;
        }
        AlLog.v("[KS-CONVERTOR] ####### onPurchase");
        TurboAgent.onPay(moneyFloat);
    }
}
