// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk;

import android.app.Application;

/**
 * The aggregation SDK's Application base; the stand-in needs no application-wide setup.
 */
public class QuickSdkApplication extends Application {
}
