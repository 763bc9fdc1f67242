package com.mivaria.operate.component;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.support.AlContext;

/**
 * A fragment without a view that stands between the game and another app (it starts the other
 * app for a result and relays the answer), hosted in OperateActivity.
 */
public class MediatorFragment extends Fragment {

    /**
     * Goes through getActivity() at call time, so it returns null while the fragment is detached.
     */
    public class Mediator {
        public Activity getHostActivity() {
            return getActivity();
        }
    }

    public final Mediator mediator = new Mediator();

    public Mediator getMediator() {
        return mediator;
    }

    /** Sets the SDK's context up again when the process was restarted under this page. */
    public void initSdk(Activity activity, TheeOptions options) {
        // With options, the full setup runs again. Without them, only the application context is
        // restored, and only if it is missing.
        if (options != null) {
            ApiMain.setupSupport(activity, options);
        } else if (AlContext.appContext() == null) {
            AlContext.setContext(activity.getApplicationContext());
        }
    }

    /** Removes this fragment from its host. */
    public void removeSelf() {
        // Allowing state loss lets the removal run after the host has saved its state. The removal
        // may then be lost if the host is restored.
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /** Ends the host activity. */
    public void finish() {
        // Finishing the host takes this fragment with it.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void close() {
        finish();
    }
}
