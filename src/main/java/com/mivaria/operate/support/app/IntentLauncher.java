/*
 * Holds four global animation resource ids that onStart and onFinish pass to
 * overridePendingTransition. transition sets all four at once. A start or finish pair that is all
 * 0 leaves the system default animation.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;

/**
 * The window animations used when a support activity is started and finished.
 */
public class IntentLauncher {
    public static int startInAnim;
    public static int startOutAnim;
    public static int finishInAnim;
    public static int finishOutAnim;

    public static void transition(int startIn, int startOut, int finishIn, int finishOut) {
        startInAnim = startIn;
        startOutAnim = startOut;
        finishInAnim = finishIn;
        finishOutAnim = finishOut;
    }

    /**
     * Takes effect only right after startActivity, as HtmlFragment.Creator calls it.
     */
    static void onStart(Activity activity) {
        if (startInAnim != 0 || startOutAnim != 0) {
            activity.overridePendingTransition(startInAnim, startOutAnim);
        }
    }

    static void onFinish(Activity activity) {
        if (finishInAnim != 0 || finishOutAnim != 0) {
            activity.overridePendingTransition(finishInAnim, finishOutAnim);
        }
    }
}
