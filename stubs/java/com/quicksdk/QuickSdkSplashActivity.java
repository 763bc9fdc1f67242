// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Splash screen: shows the background colour of the subclass for a second, then calls
 * onSplashStop() (which opens the game activity).
 */
public abstract class QuickSdkSplashActivity extends Activity {
    private static final long SPLASH_MS = 1000L;

    public abstract int getBackgroundColor();

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(getBackgroundColor());
        setContentView(view);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onSplashStop();
                }
            }
        }, SPLASH_MS);
    }
}
