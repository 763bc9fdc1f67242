package com.dralelin.sdk.http;

/**
 * Receives a request's outcome: either the response text, or a failure that carries no detail.
 */
public interface ResponseCallback {
    void onSuccess(String result);

    void onFail();
}
