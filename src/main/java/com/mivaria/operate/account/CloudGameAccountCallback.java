/*
 * Keeps a static logged-in flag for cloud devices, changed only while OperateProvider reports the
 * device ready.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

/**
 * 云游戏账号回调：在云设备上运行时记录并告知账号登录/登出，非云设备上不做任何事
 */
public class CloudGameAccountCallback {

    public static boolean loggedIn;

    public static void notifyLoggedIn() {
        // If the device isn't ready, loggedIn keeps its previous value and nothing is logged.
        if (!OperateProvider.getInstance().isDeviceReady()) {
            return;
        }
        loggedIn = true;
        AlLog.v("[CLOUD] account logged in");
    }

    public static void notifyLogout() {
        if (!OperateProvider.getInstance().isDeviceReady()) {
            return;
        }
        loggedIn = false;
        AlLog.v("[CLOUD] account logged out");
    }
}
