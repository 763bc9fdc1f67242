package com.mivaria.operate.api;

/**
 * Result of an SDK call that carries no data (init, recharge, role report).
 */
public interface TheeListener {
    /**
     * Same as TheeDataListener without data: success, a code and a message.
     */
    void onResult(boolean success, int code, String message);
}
