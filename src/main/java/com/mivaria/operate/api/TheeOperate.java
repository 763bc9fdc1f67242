/*
 * Static entry point of the SDK, and most calls forward directly to ApiMain. The options and the
 * user listener are kept in static fields that other classes, such as SyncDialog, read through
 * getOptions and getUserListener. init stores the options before ApiMain.init, so it must run
 * before anything reads getOptions. setOptions replaces them without reinitializing.
 */
package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;

public class TheeOperate {

    public static interface OnQuitGameListener {
        void onQuitGame(boolean isQuit);
    }

    /**
     * Set only through setUserListener. Nothing here calls it; it is only stored for
     * getUserListener.
     */
    public static TheeUserListener userListener;
    public static TheeOptions options;


    @Deprecated
    public static void changeUser(Activity activity, TheeDataListener<TheeUser> listener) {
        ApiMain.changeUser(activity, listener);
    }

    /**
     * A null activity makes this a no-op. Otherwise the IM connection is closed first, then
     * HostService is stopped using the activity as context.
     */
    public static void destroy(Activity activity) {
        if (activity == null) {
            return;
        }
        IMContext.getInstance().disconnect();
        activity.stopService(new Intent(activity, HostService.class));
    }

    public static TheeOptions getOptions() {
        return options;
    }

    public static TheeUser getUser() {
        return ApiMain.getUser();
    }

    public static TheeUserListener getUserListener() {
        return userListener;
    }

    public static String getVersion() {
        return OperateProvider.getVersion();
    }

    /**
     * 初始化域内，并获取初始化结果
     */
    public static void init(Activity activity, TheeOptions options, TheeListener listener) {
        // Stored first so that code reading getOptions during ApiMain.init sees these options.
        TheeOperate.options = options;
        ApiMain.init(activity, options, listener);
    }

    public static boolean isLogin() {
        return ApiMain.isLogin();
    }

    public static boolean isVendingAppInstalled() {
        return ApiMain.isVendingAppInstalled();
    }

    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        ApiMain.login(activity, listener);
    }

    public static void logout() {
        ApiMain.logout();
    }

    public static void onGameStart(Context context) {
        // Only logs; nothing is started.
        Log.i("OPERATE", "onGameStart is not necessary and deprecated");
    }

    public static void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        ApiMain.recharge(activity, order, listener);
    }

    /**
     * 发送角色信息
     */
    public static void sendRoleInfo(TheeRoleInfo role, TheeListener callback) {
        ApiMain.sendRoleInfo(role, callback);
    }

    public static void setOptions(TheeOptions options) {
        TheeOperate.options = options;
    }

    @Deprecated
    public static void setServer(String server) {
        ApiMain.setServer(server);
    }

    public static void setUserListener(TheeUserListener listener) {
        TheeOperate.userListener = listener;
    }

    public static void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        ApiMain.shouldQuitGame(activity, listener);
    }

    public static void showActivityScheme(String code) {
        ApiMain.showActivityScheme(code);
    }

    @Deprecated
    public static void sendRoleInfo(TheeRoleInfo role) {
        // The legacy overload supplies a callback that just logs success, code and message.
        ApiMain.sendRoleInfo(role, new TheeListener() {
            @Override
            public void onResult(boolean success, int code, String message) {
                Log.i("OPERATE", String.format("sendRoleInfo: %s, %s, %s", success, code, message));
            }
        });
    }

}
