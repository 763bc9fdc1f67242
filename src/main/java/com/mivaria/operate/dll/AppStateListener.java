/*
 * Counts started activities across the whole application to report when the app moves to the
 * foreground or the background. For example, A starts (count 1, foreground), B starts (2), A stops
 * (1), and B stops (0, background). Subclasses supply the two callbacks.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * <p>
 * Watches the app's started activities and tells when the app goes to the foreground (0 -> 1)
 * or to the background (1 -> 0)
 */
public abstract class AppStateListener
    implements AppStateCallback, Application.ActivityLifecycleCallbacks
{
    public int startedCount = 0;

    /**
     * With a null activity nothing is registered, so no callback ever fires.
     */
    public AppStateListener(Activity activity) {
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Override public void onActivityStarted(Activity activity) {
        if (++startedCount == 1) {
            onAppForeground();
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        // The count never goes below zero, even when an activity stops that was started before
        // this listener was registered.
        if (startedCount > 0 && --startedCount == 0) {
            onAppBackground();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override public void onActivityResumed(Activity activity) { }

    @Override public void onActivityPaused(Activity activity) { }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override public void onActivityDestroyed(Activity activity) { }
}
