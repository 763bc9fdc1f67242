// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk.apiadapter;

import android.app.Activity;
import android.content.Intent;

/**
 * The channel's activity adapter: com.quicksdk.apiadapter.<channel>.ActivityAdapter.getInstance();
 * Sdk hands the game activity's lifecycle to it.
 */
public interface IActivityAdapter {
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
