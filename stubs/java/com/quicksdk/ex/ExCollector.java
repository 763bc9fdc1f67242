// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk.ex;

import android.util.Log;

/**
 * Collects errors that the channel adapter caught; here they go to the log.
 */
public class ExCollector {
    public static void reportError(Exception e, ExNode node) {
        Log.e("QuickSDK", "error in " + node, e);
    }
}
