/*
 * Callback carrying a result code, a message and typed data.
 */
package com.mivaria.operate.support.data;

public interface DataListener<T> {
    void onFinished(int code, String message, T data);
}
