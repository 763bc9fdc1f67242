package com.mivaria.operate.api;

/**
 * Result of an SDK call that carries data, such as the user after login.
 */
public interface TheeDataListener<T> {
    /**
     * code and message describe the outcome; data is the call's payload.
     */
    void onResult(boolean success, int code, String message, T data);
}
