/*
 * Starts the channel SDK with settings read from AppConfig and routes its init, logout and quit
 * callbacks to the QuickSDK notifiers. It also returns fixed version strings. The channel's logout
 * event can only reach UserAdapter after init has run, because the user listener is registered
 * there. exit asks the channel whether to quit and destroys the channel SDK only when the quit is
 * confirmed. printThrowableInfo is the shared stack-trace logger that the pay and user adapters
 * also call.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.utility.AppConfig;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUserListener;

import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressWarnings("unused")
public class SdkAdapter implements ISdkAdapter {
    private static String TAG = ActivityAdapter.TAG;
    /**
     * Never reassigned in this class, so isShowExitDialog always returns true.
     */
    private boolean channelHasExitDialog = true;

    @Override
    public void init(Activity activity) {
        Log.d(TAG, "init");
        try {
            String gameId = AppConfig.getInstance().getConfigValue("channel_game_id");
            String channelOrientation = AppConfig.getInstance().getConfigValue("screenOrientation");
            // These values are compared with equals below, so a key that yields null throws there,
            // and the catch reports it through initFailed(e).
            String channelFullScreen = AppConfig.getInstance().getConfigValue("channel_full_screen");

            Log.d(TAG, "init: channel_full_screen == " + channelFullScreen);

            TheeOperate.init(activity, new TheeOptions.Builder(activity)
                    .setGameId(gameId)                                              // 游戏id
                    .setOrientation(channelOrientation.equals("landscape")
                            ? 0
                            : 1)   // 游戏横竖屏：0 横屏，1 竖屏
                    .compatNotch(channelFullScreen.equals("true"))  // 是否兼容异形屏
                    .build(),
                    new TheeListener() {
                        @Override
                        public void onResult(boolean success, int code, String message) {
                            // Init success is signalled only from this callback, not when
                            // TheeOperate.init returns.
                            if (success) {
                                initSuccessed();
                            } else {
                                initFailed("code : " + code + "\tmsg : " + message);
                            }
                        }
                    });

            // Registered after the init call inside the same try, so if init throws, this listener
            // is never set and channel logouts never reach UserAdapter.
            TheeOperate.setUserListener(new TheeUserListener() {
                @Override
                public void onLogout() {
                    //注销事件回调
                    UserAdapter.getInstance().logoutSuccessed();
                }
            });
        } catch (Exception e) {
            ExCollector.reportError(e,ExNode.INIT);
            initFailed(e);
        }
    }

    @Override
    public boolean isShowExitDialog(){
        return channelHasExitDialog;
    }

    @Override
    public void exit(Activity activity) {
        Log.d(TAG, "exit");
        try {
            TheeOperate.shouldQuitGame(activity, new TheeOperate.OnQuitGameListener() {
                @Override
                public void onQuitGame(boolean isQuit) {
                    // Destroy runs before the success notification, so the channel SDK is torn
                    // down before the game hears that it may exit.
                    if (isQuit) {
                        // 你的游戏退出操作
                        TheeOperate.destroy(activity);
                        exitSuccessed();
                    }else { // 不退出
                        // When the player declines to quit, it is reported as an exit failure with
                        // empty text.
                        exitFailed("");
                    }
                }
            });
        } catch (Exception e) {
            ExCollector.reportError(e,ExNode.EXIT);
            Log.e(TAG, "ex " + e.toString());
            // Even when the quit query throws, exit is still reported as successful, so the game's
            // exit flow continues.
            exitSuccessed();
        }
    }

    @Override
    public void checkUpdate(Activity activity) {

    }

    @Override
    public String getSdkSubVersion() {
        // Both version methods return constants, whatever the channel's runtime state.
        return "1";
    }

    @Override
    public String getChannelSdkVersion() {
        return "1.11.0-588";
    }

    public void initSuccessed() {
        Log.d(TAG, "init successed");
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier().onSuccess();
        }
    }

    public void initFailed(Throwable throwable) {
        Log.e(TAG, "init failed");
        // Logs the full trace before notifying. The notifier receives only getMessage, which may
        // be null.
        printThrowableInfo(throwable);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier().onFailed(throwable.getMessage(), "");
        }
    }

    public void initFailed(String content) {
        Log.e(TAG, "init failed:"+content);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            // Null content becomes empty text, so this overload never passes null to the notifier.
            QuickSDK.getInstance().getInitNotifier().onFailed(content == null ? "" : content, "");
        }
    }

    public void exitSuccessed() {
        Log.d(TAG, "exit successed");
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onSuccess();
        }
    }

    public void exitFailed(Throwable throwable) {
        Log.e(TAG, "exit failed");
        printThrowableInfo(throwable);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onFailed(throwable.getMessage(), "");
        }
    }
    public void exitFailed(String content) {
        Log.e(TAG, "exit failed :" +content);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onFailed(content == null ? "" : content, "");
        }
    }

    public static void printThrowableInfo(Throwable throwable) {
        Log.e(TAG, "====printThrowableInfo begin====");
        // The trace is written into a StringWriter, so the whole stack goes out as one log entry
        // between the begin and end markers. A null throwable throws a NullPointerException here.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        Log.e(TAG, sw.toString());
        Log.e(TAG, "====printThrowableInfo end====");
    }

    public static SdkAdapter getInstance() {
        return AdapterHolder.adapter;
    }

    private static class AdapterHolder {
        private static SdkAdapter adapter = new SdkAdapter();
    }
}
