// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quicksdk.apiadapter.IActivityAdapter;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.utility.AppConfig;

/**
 * Init, exit and the activity lifecycle, handed to the channel's adapters. The adapters of the
 * configured channel are found by class name, com.quicksdk.apiadapter.<channel>.<Name>, through
 * their static getInstance().
 */
public class Sdk {
    private static final String TAG = "QuickSDK";
    private static final Sdk instance = new Sdk();

    public static Sdk getInstance() {
        return instance;
    }

    /**
     * The channel adapter of that simple name, or null when the channel has none.
     */
    static Object channelAdapter(String name) {
        String className = "com.quicksdk.apiadapter." + AppConfig.getInstance().getConfigValue("channel") + "." + name;
        try {
            return Class.forName(className).getMethod("getInstance").invoke(null);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "no channel adapter " + className);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "channel adapter " + className, e);
            return null;
        }
    }

    private static IActivityAdapter activityAdapter() {
        return (IActivityAdapter) channelAdapter("ActivityAdapter");
    }

    public void init(Activity activity, String productCode, String productKey) {
        AppConfig.getInstance().load(activity);
        ISdkAdapter adapter = (ISdkAdapter) channelAdapter("SdkAdapter");
        if (adapter == null) {
            InitNotifier notifier = QuickSDK.getInstance().getInitNotifier();
            if (notifier != null) {
                notifier.onFailed("渠道适配器不存在: " + AppConfig.getInstance().getConfigValue("channel"), "");
            }
            return;
        }
        adapter.init(activity);
    }

    public void exit(Activity activity) {
        ISdkAdapter adapter = (ISdkAdapter) channelAdapter("SdkAdapter");
        if (adapter == null) {
            ExitNotifier notifier = QuickSDK.getInstance().getExitNotifier();
            if (notifier != null) {
                notifier.onFailed("渠道适配器不存在", "");
            }
            return;
        }
        adapter.exit(activity);
    }

    public void onCreate(Activity activity) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onCreate(activity);
        }
    }

    public void onStart(Activity activity) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onStart(activity);
        }
    }

    public void onResume(Activity activity) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onPause(activity);
        }
    }

    public void onStop(Activity activity) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onStop(activity);
        }
    }

    public void onRestart(Activity activity) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onRestart(activity);
        }
    }

    public void onDestroy(Activity activity) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onDestroy(activity);
        }
    }

    public void onNewIntent(Intent intent) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onNewIntent(intent);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        IActivityAdapter adapter = activityAdapter();
        if (adapter != null) {
            adapter.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
