/*
 * Holds one process-wide HttpManager that forwards requests either to an AsyncHttpClient backed by
 * a three-thread pool or to a SyncHttpClient. setAsync must run before any request, because until
 * then client is null and the request methods return without doing anything or calling the
 * callback.
 */
package com.dralelin.sdk.http;

import com.dralelin.sdk.http.entity.HttpEntity;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager {
    public HttpClient client;
    /**
     * Created lazily on the first getInstance call and reused afterwards; the constructor is
     * public, so separate instances can also be made.
     */
    public static HttpManager instance = null;
    /**
     * Assigned only when setAsync(true) runs; choosing sync mode leaves it as it was.
     */
    public ExecutorService executor;

    public static com.dralelin.sdk.http.HttpManager getInstance() {
        if (instance == null) {
            instance = new com.dralelin.sdk.http.HttpManager();
        }

        return instance;
    }

    public HttpManager() {
    }

    public void setAsync(boolean isAsync) {
        if (isAsync) {
            // Three threads means at most three async requests run at once; any further requests
            // wait in the pool's queue.
            this.executor = Executors.newFixedThreadPool(3);
            this.client = new AsyncHttpClient(this.executor);
        } else {
            this.client = new SyncHttpClient();
        }

    }

    public boolean isBusy() {
        return this.client.isBusy();
    }

    public void postString(String url, String jsonBody, ResponseCallback callback) {
        if (this.client != null) {
            this.client.postString(url, jsonBody, callback);
        }

    }

    public void get(String url, ResponseCallback callback) {
        if (this.client != null) {
            this.client.get(url, callback);
        }

    }

    public void postEntity(String url, HttpEntity httpEntity, ResponseCallback callback) {
        if (this.client != null) {
            this.client.postEntity(url, httpEntity, callback);
        }

    }

    public void postForm(String url, Map<String, String> params, ResponseCallback callback) {
        if (this.client != null) {
            this.client.postForm(url, params, callback);
        }

    }

    public void post(String url, ResponseCallback callback) {
        if (this.client != null) {
            this.client.post(url, callback);
        }

    }

    public void getForm(String url, Map<String, String> params, ResponseCallback callback) {
        if (this.client != null) {
            this.client.getForm(url, params, callback);
        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, so the dropped tasks never call
     * their callbacks.
     */
    public void shutdown() {
        this.executor.shutdownNow();
    }

    public void postWithHeaders(String url, Map<String, String> params, Map<String, String> headers, ResponseCallback callback) {
        if (this.client != null) {
            this.client.postWithHeaders(url, params, headers, callback);
        }
    }
}
