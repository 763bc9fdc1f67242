/*
 * Answers every activity hook of the aggregation SDK by writing the hook's name to the debug log
 * under TAG, adding request and result codes for onActivityResult. No hook touches the activity or
 * intent it receives. getInstance hands out one shared instance, built lazily by a holder class.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quicksdk.apiadapter.IActivityAdapter;

/**
 * The channel's activity adapter: the aggregation SDK hands it the game activity's lifecycle.
 * The channel SDK (TheeOperate) needs none of these calls, so they are only logged.
 */
public class ActivityAdapter implements IActivityAdapter {
    /**
     * Shared log tag; CheckGameRoleInfo copies it for its own messages.
     */
    public static String TAG = "channel.game3387";

    @Override
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    @Override
    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
    }

    public static ActivityAdapter getInstance() {
        return AdapterHolder.adapter;
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the adapter is created
     * once, on first use, without explicit locking.
     */
    private static class AdapterHolder {
        private static ActivityAdapter adapter = new ActivityAdapter();
    }
}
