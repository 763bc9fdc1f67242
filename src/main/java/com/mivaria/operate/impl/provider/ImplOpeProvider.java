/*
 * Holds one set of models and providers for the process, created eagerly in the static instance.
 * init loads the user from context and parses the device body first, because the user-detail
 * request that follows reads majorToken and udid from those models. Only the config fetch reports
 * to the caller's callback.
 */
package com.mivaria.operate.impl.provider;

import android.app.Activity;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageController;
import com.mivaria.operate.impl.message.recall.RecallBannerProvider;
import com.mivaria.operate.support.AlListener;

/**
 * OPE 数据提供者
 */
public class ImplOpeProvider {

    public final ImplDeviceModel deviceModel;
    public final ImplUserModel userModel;
    public final ImplConfigProvider configProvider;
    public final ImplPlatformUserProvider platformUserProvider;
    public final ImplTimeMachine timeMachine;
    public final MessageController messageController;
    public final RecallBannerProvider recallBannerProvider;

    public static final ImplOpeProvider instance = new ImplOpeProvider();

    public ImplOpeProvider() {
        deviceModel = new ImplDeviceModel();
        userModel = new ImplUserModel();
        configProvider = new ImplConfigProvider();
        platformUserProvider = new ImplPlatformUserProvider();
        // The time machine polls foreground state with a one-second period.
        timeMachine = new ImplTimeMachine(1);
        messageController = new MessageController();
        recallBannerProvider = new RecallBannerProvider();
    }

    public static ImplOpeProvider getInstance() {
        return instance;
    }

    public void init(AlListener<Void> callback) {
        userModel.loadFromContext();
        deviceModel.parseDevBody();

        configProvider.fetchConfig(callback);
        // No callback here: getPlatformUserModel returns null until this request succeeds.
        platformUserProvider.fetchUserDetail();

        messageController.reset();

        recallBannerProvider.refresh();
    }

    public ImplDeviceModel getDeviceModel() {
        return deviceModel;
    }

    public Activity getGameActivity() {
        return DLLImplApk.singleton().getProvider().gameActivity();
    }

    public MessageController getMessageController() {
        return messageController;
    }

    public ImplPlatformUserModel getPlatformUserModel() {
        return platformUserProvider.getUserModel();
    }

    public ImplTimeMachine getTimeMachine() {
        return timeMachine;
    }

    public ImplUserModel getUserModel() {
        return userModel;
    }

    /**
     * Reads apiStk on every call, whereas ImplApiProvider caches the base after its first read.
     */
    @Deprecated
    public static String getApiUrl(String path) {
        return DLLImplApk.singleton().getProvider().apiStk() + path;
    }

    /**
     * Null until the config request started by init succeeds.
     */
    public ImplConfigModel getConfigModel() {
        return configProvider.configModel;
    }
}
