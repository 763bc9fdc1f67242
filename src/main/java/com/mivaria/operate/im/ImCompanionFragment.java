package com.mivaria.operate.im;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;

/**
 * A headless fragment on the game activity that turns the screen to portrait for the chat page
 * and back again. It keeps the game's own orientation while the chat is turned.
 */
public class ImCompanionFragment extends Fragment {

    public static final String TAG = "thee_im_companion";

    /** Called once the screen is turned back to the game's orientation. */
    public static Runnable rotateBackCallback;

    /**
     * This holds the orientation the game had requested before the turn.
     */
    public int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Turns the screen to portrait ("180", "270" or "-90" turn it to reverse portrait), or, when it
     * is turned already, back to the game's orientation.
     */
    public static void toggleRotate(Activity activity, String degree) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        // Whether this fragment is present is the toggle state: present means the screen is
        // turned.
        ImCompanionFragment companion = (ImCompanionFragment) fm.findFragmentByTag(TAG);
        if (companion != null) {
            activity.setRequestedOrientation(companion.savedOrientation);
            fm.beginTransaction().remove(companion).commitAllowingStateLoss();
            // Running the transaction now lets a toggle right after this one find the fragment
            // gone.
            fm.executePendingTransactions();
            // The callback is copied to a local first, so clearing the static field cannot cause a
            // null call.
            Runnable callback = rotateBackCallback;
            if (callback != null) {
                callback.run();
            }
        } else {
            companion = new ImCompanionFragment();
            // This is saved before portrait is requested, so it keeps the game's own orientation.
            companion.savedOrientation = activity.getRequestedOrientation();
            fm.beginTransaction().add(companion, TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
            // Any other value, null included, gives plain portrait.
            boolean reverse = "180".equals(degree) || "270".equals(degree) || "-90".equals(degree);
            activity.setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
