/*
 * Callback that reports the outcome of a step as a long code and a message.
 */
package com.mivaria.operate.account.onekey.api;

/**
 * 初始化、预取号等步骤的结果，code 为 0 表示成功
 */
public interface OnResultListener {
    void onResult(long code, String msg);
}
