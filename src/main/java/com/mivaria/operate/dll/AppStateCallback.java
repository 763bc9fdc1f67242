package com.mivaria.operate.dll;

/**
 * <p>
 * App foreground / background callback
 */
public interface AppStateCallback {
    /**
     * Called when the first started activity appears.
     */
    void onAppForeground();

    /**
     * Called when the last started activity stops.
     */
    void onAppBackground();
}
