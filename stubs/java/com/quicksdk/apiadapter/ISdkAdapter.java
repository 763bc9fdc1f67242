// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk.apiadapter;

import android.app.Activity;

/**
 * The channel's SDK adapter: com.quicksdk.apiadapter.<channel>.SdkAdapter.getInstance().
 */
public interface ISdkAdapter {
    void init(Activity activity);

    boolean isShowExitDialog();

    void exit(Activity activity);

    void checkUpdate(Activity activity);

    String getSdkSubVersion();

    String getChannelSdkVersion();
}
