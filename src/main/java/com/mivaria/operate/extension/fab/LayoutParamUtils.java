/*
 * Builds the WindowManager parameters for a floating assistant window and works out the usable
 * game screen size for placing it. createWindowLayoutParams picks flags and a window type from the
 * API level, whether the context is an Activity, and the device maker, then applies the notch
 * cutout mode. getUsableScreenSize starts from the size the default display reports. Depending on
 * API level, notch, navigation-bar state, orientation and brand, it may switch to the real size
 * and subtract or add the status bar or virtual key height along the game's long axis.
 * isLongScreen supplies the aspect-ratio test used before Android P.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.Device;

/**
 * WindowManager布局层参数创建
 */
public class LayoutParamUtils {

    /**
     * 创建 WindowLayout Params
     */
    public static WindowManager.LayoutParams createWindowLayoutParams(Context context) {
        // The window is non-focusable and non-touch-modal, so the game underneath keeps key focus
        // and still receives touches outside the floating view.
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

        // set flags
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // On P and later, with the navigation bar showing, the window is also made translucent
        // over the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && VirtualKey.isNavBarShown()) {
            wmParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // set type
        if (!(context instanceof Activity)) {
            // A non-Activity context needs an overlay window type; below API 25, one manufacturer
            // string gets TYPE_PHONE and every other maker gets TYPE_TOAST.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Only API 25 reaches this branch; from API 26 on, TYPE_APPLICATION_OVERLAY is the
                // overlay type the platform accepts.
                wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        } else {
            // An Activity context gets a plain application window, which needs no overlay
            // permission.
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        // set wmParams style
        wmParams.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes the x and y in these params offsets from the screen's top-left
        // corner.
        wmParams.gravity = Gravity.START | Gravity.TOP;

        // set width, height
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // set title
        wmParams.setTitle("GameAssistWindow:" + System.currentTimeMillis());

        // For long screen(notch full screen) compat
        NotchScreenCompat.applyCutoutMode(wmParams);

        return wmParams;
    }


    /**
     * 获取游戏屏幕显示宽高
     */
    public static Pair<Integer, Integer> getUsableScreenSize(Context context) {
        // The width and height from getDefaultDisplay can be smaller than the real size read
        // below; corrections touch only one axis, height in portrait and width in landscape.
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenW = wm.getDefaultDisplay().getWidth();
        int screenH = wm.getDefaultDisplay().getHeight();
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        int statusBarHeight = NotchScreenCompat.getStatusBarHeight(context);
        final boolean dangerDeviceNavBarEnabled = VirtualKey.isNavBarShown();
        String brand = android.os.Build.BRAND;
        // 面部刘海屏或虚拟导航键
        if (Device.SDK_INT >= Build.VERSION_CODES.P) {
            // 获取包含刘海部分的真实尺寸
            Point realSize = new Point();
            wm.getDefaultDisplay().getRealSize(realSize);
            // The real size counts as larger when it exceeds the reported size plus the status bar
            // on the long axis. Example in portrait: reported height 2160, status bar 80, real
            // height 2340; since 2340 > 2240, the result is true.
            boolean isRealSize = isPortrait ? realSize.y > screenH + statusBarHeight :
                    realSize.x > screenW + statusBarHeight;
            // For one brand, a true result here is replaced by VirtualKey.navBarVisible.
            if (isRealSize && "ZTE".equals(brand)) {
                isRealSize = VirtualKey.navBarVisible;
            }
            // A non-zero notch width from NotchScreenCompat marks a notch screen.
            final boolean isNotch = NotchScreenCompat.getNotchWidth() != 0;// 面部的刘海屏
            // The real size is taken when there is a notch, when the real size is larger and the
            // navigation bar is flagged as shown, or, for that one brand, when the real size is
            // not larger.
            if (isNotch || (isRealSize && dangerDeviceNavBarEnabled) || (!isRealSize && "ZTE".equals(brand))) {
                // 如果是刘海屏 or 危险机型显示虚拟按键 or 中兴机型没有虚拟按键
                // 获取真实宽高
                screenH = realSize.y;
                screenW = realSize.x;

                // 非刘海屏且不是黑鲨、HONOR 手机时，减去状态栏高度（竖屏→height，横屏→width）
                if (NotchScreenCompat.getNotchWidth() == 0
                        && !"blackshark".equals(brand)
                        && !"HONOR".equals(brand)) {
                    if (isPortrait) {
                        screenH -= statusBarHeight;
                    } else {
                        screenW -= statusBarHeight;
                    }
                }
            }

            // 刘海屏且真实尺寸更大、未标记显示虚拟按键时
            if ((NotchScreenCompat.getNotchWidth() != 0 && isRealSize && !dangerDeviceNavBarEnabled)) {
                // 需要减去虚拟按键的高度 （竖屏→height，横屏→width）
                if (isPortrait) {
                    // This runs after the block above and acts on the values left there: with a
                    // notch, a larger real size and the navigation bar flagged as hidden, the
                    // virtual key height is taken off.
                    screenH -= VirtualKey.getVirtualKeyHeight(true, context);
                } else {
                    screenW -= VirtualKey.getVirtualKeyHeight(true, context);
                }
            }
        }
        // 底部虚拟或非平面屏（Android P 以下特殊机型）
        if (Device.SDK_INT < Build.VERSION_CODES.P) {
            // 长屏系列
            if (isLongScreen(context)) {
                // 需要减掉 statusBar 的高度
                if (isPortrait) {// 竖屏
                    // Example in portrait: reported height 2200, status bar 80, and a virtual key
                    // height of 120 with the navigation bar shown gives 2200 − 80 + 120 = 2240.
                    screenH -= statusBarHeight;
                    // 有虚拟键时加上底部的虚拟键高度
                    if (dangerDeviceNavBarEnabled) {
                        screenH += VirtualKey.getVirtualKeyHeight(true, context);
                    }
                } else {// 横屏
                    screenW -= statusBarHeight;
                    // 有虚拟键时加上底部的虚拟键高度
                    if (dangerDeviceNavBarEnabled) {
                        screenW += VirtualKey.getVirtualKeyHeight(true, context);
                    }
                }
            } else if ("ZTE".equals(brand) && !VirtualKey.navBarVisible) {
                // 中兴机型无虚拟键时，加上两倍statusBar高度进行修正
                int correctNum = statusBarHeight * 2;
                // With a status bar height of 80, this adds 160 along the long axis.
                if (isPortrait) {
                    screenH += correctNum;
                } else {
                    screenW += correctNum;
                }
            }
        }
        // The pair holds the width first, then the height.
        return new Pair<>(screenW, screenH);
    }

    /**
     * Compares the long side of the real display size with the short side, whatever the
     * orientation; returns false when no WindowManager is available.
     */
    public static boolean isLongScreen(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) return false;
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        float w, h;
        if(point.x < point.y) {
            w = point.x;
            h = point.y;
        }else{
            w = point.y;
            h = point.x;
        }
        // The ratio test uses 1.97: 1080 x 2340 gives 2.17 and counts as long, while 1080 x 1920
        // gives 1.78 and does not.
        if(h / w >= 1.97f) {
            return true;
        }
        return false;
    }
}
