package com.mivaria.operate.api;

/**
 * Told when the SDK logs the user out on its own.
 */
public interface TheeUserListener {
    void onLogout();
}
