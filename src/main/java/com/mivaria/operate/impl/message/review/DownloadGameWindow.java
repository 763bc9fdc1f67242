/*
 * Gates two popup controller calls on the main version code: from 435 upward showWindow dismisses
 * the popup and hideWindow fetches the countdown, below it both do nothing.
 */
package com.mivaria.operate.impl.message.review;

import com.mivaria.operate.impl.provider.ImplOpeProvider;

public class DownloadGameWindow {
    public static final int MIN_VERSION = 435;

    public static void showWindow() {
        if (ImplOpeProvider.getInstance().getDeviceModel().mainVersionCode >= MIN_VERSION) {
            PopupWindowController.dismissPopup();
        }
    }

    public static void hideWindow() {
        if (ImplOpeProvider.getInstance().getDeviceModel().mainVersionCode >= MIN_VERSION) {
            PopupWindowController.fetchCountdown();
        }
    }
}
