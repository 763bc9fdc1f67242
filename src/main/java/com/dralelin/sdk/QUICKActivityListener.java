/*
 * Passes the game activity's lifecycle events to the QuickSDK Sdk singleton, each one logged
 * first. Back press is the exception: it goes to QUICKSDKAdapter.exit. Focus, configuration and
 * permission events are received here but not passed on.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.dralelin.sdk.platform.AimiIActivityListener;
import com.quicksdk.Sdk;

public class QUICKActivityListener implements AimiIActivityListener {
    private Activity mactivity ;
    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity) {
        mactivity = activity ;
        Log.e("MTZXSDK", "接入 onCreate====");
        Sdk.getInstance().onCreate(activity);
    }

    @Override
    public void onPause(Activity activity) {
        Log.e("MTZXSDK", "接入 onPause====");
        Sdk.getInstance().onPause(activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onDestroy(Activity activity) {
        Log.e("MTZXSDK", "接入 onDestroy====");
        Sdk.getInstance().onDestroy(activity);
    }

    @Override
    public void onResume(Activity activity) {
        Log.e("MTZXSDK", "接入 onResume====");
        //Activity 处于Resumed
        Sdk.getInstance().onResume(activity);
    }

    @Override
    public void onStart(Activity activity) {
        Log.e("MTZXSDK", "接入 onStart====");
        //Activity处于start
        Sdk.getInstance().onStart(activity);

    }

    @Override
    public void onRestart(Activity activity) {
        Log.e("MTZXSDK", "接入 onRestart====");
        //Activity处于Restart
        Sdk.getInstance().onRestart(activity);
    }

    @Override
    public void onBackPressed(Activity activity) {
        Log.e("MTZXSDK", "接入 onBackPressed====");
        // Back press does not reach Sdk; the adapter's exit flow takes over instead.
        QUICKSDKAdapter.getInstance().exit(activity);
    }

    @Override
    public void onNewIntent(Intent intent, Activity activity) {
        Log.e("MTZXSDK", "接入 onNewIntent====");
        //Activity处于onNewIntent
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    public void onStop(Activity activity) {
        Log.e("MTZXSDK", "接入 onStop====");
        //Activity 处于Stop
        Sdk.getInstance().onStop(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        Log.e("MTZXSDK", "接入 onActivityResult====");
        //Activity 处于onActivityResult
        Sdk.getInstance().onActivityResult(activity, requestCode, resultCode,
                data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
