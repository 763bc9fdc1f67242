package com.quicksdk.apiadapter.game3387;

import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;

/**
 * Checks the role the game hands over (empty fields get "0", see Utiles.checkRoleInfo) and keeps
 * the latest one; a null role is only logged.
 */
public class CheckGameRoleInfo {
    private static final String TAG = ActivityAdapter.TAG;
    public static final String DEFAULT_VALUE = "0";

    /**
     * Keeps its previous value when a null role comes in.
     */
    public static GameRoleInfo latestRoleInfo;

    public static void setGameRoleInfo(GameRoleInfo gameRoleInfo) {
        if (gameRoleInfo == null) {
            Log.e(TAG, "setGameRoleInfo: role info is null");
            return;
        }
        // Stores what checkRoleInfo returns, replacing the previous role.
        latestRoleInfo = Utiles.checkRoleInfo(gameRoleInfo, DEFAULT_VALUE);
    }
}
