package com.dralelin.sdk.http;

import com.dralelin.sdk.http.entity.HttpEntity;

import java.util.Map;

/**
 * Request operations shared by the synchronous and asynchronous clients; each one delivers the
 * response text to onSuccess or calls onFail, and isBusy reports whether a request is in progress.
 */
public interface HttpClient {
    void postForm(String url, Map<String, String> params, ResponseCallback callback);

    void post(String url, ResponseCallback callback);

    void get(String url, ResponseCallback callback);

    boolean isBusy();

    void postString(String url, String jsonBody, ResponseCallback callback);

    void postEntity(String url, HttpEntity httpEntity, ResponseCallback callback);

    void getForm(String url, Map<String, String> params, ResponseCallback callback);

    void postWithHeaders(String url, Map<String, String> params, Map<String, String> headers, ResponseCallback callback);
}
