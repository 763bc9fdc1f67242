package com.mivaria.operate.dll.CocosJs;

import android.app.Application;

import com.mivaria.operate.dll.DLLImplApk;

public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CocosEnginePreHook.preHook(this, DLLImplApk.singleton().getMainVersionCode());
    }
}
