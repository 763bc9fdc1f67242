/*
 * Contract through which activity lifecycle, result, configuration and permission events are
 * passed on to a listener; most methods carry the Activity the event came from, while the focus,
 * configuration and permission callbacks carry only the event data.
 */
package com.dralelin.sdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Activity events that DralelinSdk hands on to the channel.
 */
public interface AimiIActivityListener {
    void onCreate(Bundle savedInstanceState, Activity activity);

    void onPause(Activity activity);

    void onWindowFocusChanged(boolean hasFocus);

    void onDestroy(Activity activity);

    void onResume(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onBackPressed(Activity activity);

    void onNewIntent(Intent intent, Activity activity);

    void onStop(Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity);

    void onConfigurationChanged(Configuration newConfig);

    /**
     * grantResults lines up with permissions by index, as in the Android permission result
     * callback.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
