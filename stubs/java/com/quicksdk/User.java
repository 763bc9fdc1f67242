// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.apiadapter.IUserAdapter;
import com.quicksdk.entity.GameRoleInfo;

/**
 * Login, logout and role info, handed to the channel's UserAdapter (nothing happens without one:
 * init has already reported the failure).
 */
public class User {
    private static final User instance = new User();

    public static User getInstance() {
        return instance;
    }

    private static IUserAdapter adapter() {
        IUserAdapter adapter = (IUserAdapter) Sdk.channelAdapter("UserAdapter");
        if (adapter == null) {
            Log.e("QuickSDK", "no channel user adapter");
        }
        return adapter;
    }

    public void login(Activity activity) {
        IUserAdapter adapter = adapter();
        if (adapter != null) {
            adapter.login(activity);
        }
    }

    public void logout(Activity activity) {
        IUserAdapter adapter = adapter();
        if (adapter != null) {
            adapter.logout(activity);
        }
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreate) {
        IUserAdapter adapter = adapter();
        if (adapter != null) {
            adapter.setGameRoleInfo(activity, roleInfo, isCreate);
        }
    }
}
