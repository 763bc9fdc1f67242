/*
 * Static helpers that show a popup over the game activity and tie its lifetime to a close
 * broadcast whose action name includes the device udid and process id. showPopup places the
 * content view, registers a receiver for CLOSE_POPUP_ACTION and unregisters that receiver from the
 * dismiss listener. sendCloseBroadcast fires that action so popups shown this way that are still
 * open dismiss themselves.
 */
package com.mivaria.operate.impl.message.review;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.compat.ReceiverCompat;

class BasePopupWindow {
    // Unique per process, so a close broadcast only reaches popups of this process
    public static final String CLOSE_POPUP_ACTION = "close.popup.window" + ImplOpeProvider.getInstance().getDeviceModel().udid + android.os.Process.myPid();

    public BasePopupWindow() {
    }

    public static PopupWindow showPopup(View contentView) {
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        // The -2 sizes are WRAP_CONTENT, so the popup takes the content view's own size, and the
        // final false keeps it from taking focus.
        final PopupWindow popupWindow = new PopupWindow(contentView, -2, -2, false);
        // Gravity 51 is TOP|LEFT (48|3), so the offsets count from the decor view's top-left
        // corner: 16dp across, and 150dp down in portrait or 20dp in landscape.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), 51, DLLRes.dip2px(16.0f), DLLRes.dip2px(DLLImplApk.singleton().getProvider().isPortrait() ? 150.0f : 20.0f));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(false);
        final BroadcastReceiver receiver = registerCloseReceiver(popupWindow);
        // The receiver is unregistered on every dismissal, whether the popup was closed directly
        // or by the broadcast, so no registration outlives the popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ReceiverCompat.unregisterReceiver(receiver);
            }
        });
        return popupWindow;
    }

    /**
     * Visibility 8 is View.GONE, so a null or empty text hides the view and frees its space; a
     * non-empty text is set but visibility is not restored, so a view hidden earlier stays hidden.
     */
    public static void setTextOrHide(TextView textView, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(8);
        } else {
            textView.setText(text);
        }
    }

    public static void sendCloseBroadcast() {
        ReceiverCompat.notifyReceiver(ImplOpeProvider.getInstance().getGameActivity(), new Intent(CLOSE_POPUP_ACTION));
    }

    /**
     * The receiver is returned so the caller can unregister it, and any Throwable from dismiss is
     * swallowed inside onReceive.
     */
    public static BroadcastReceiver registerCloseReceiver(final PopupWindow popupWindow) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_POPUP_ACTION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    popupWindow.dismiss();
                } catch (Throwable th) {
                }
            }
        };
        ReceiverCompat.registerReceiver(receiver, filter);
        return receiver;
    }
}
