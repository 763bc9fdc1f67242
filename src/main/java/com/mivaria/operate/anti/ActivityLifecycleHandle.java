/*
 * Listens to the application's activity lifecycle but reacts only to the provider's current
 * activity. A pause sets a flag, and the next resume of that activity clears it and calls the
 * listener with an OK result. register must run first, since the callbacks use the listener it
 * stores.
 */
package com.mivaria.operate.anti;

import android.app.Activity;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * Tells the anti-addiction presenter when the game comes back to the foreground, so that it sends
 * a heartbeat again.
 */
public class ActivityLifecycleHandle extends ActivityLifecycle {
    public AntiPresenter presenter;
    public AlListener listener;
    /**
     * Set only on a pause of the game activity, so a resume without an earlier pause, such as the
     * first one, does not call the listener.
     */
    public boolean paused;

    public ActivityLifecycle register(AntiPresenter presenter, AlListener<?> listener) {
        this.presenter = presenter;
        this.listener = listener;
        Activity activity = OperateProvider.getInstance().getActivity();
        // With no current activity the callbacks are never registered, and the listener is never
        // called.
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
        return this;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared by identity with whatever activity the provider holds at the time of the
        // callback.
        if (activity == OperateProvider.getInstance().getActivity()) {
            paused = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (paused && activity == OperateProvider.getInstance().getActivity()) {
            paused = false;
            listener.onFinished(AlResult.OK);
        }
    }
}
