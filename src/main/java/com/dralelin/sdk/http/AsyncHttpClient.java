/*
 * Runs each HTTP request as a task on the supplied executor, so the calling thread returns at once
 * and the outcome reaches the callback from a worker thread. Each request method follows the same
 * order: mark the client running, submit a task that builds an HttpGet or HttpPost and sends it,
 * clear the running flag, then call onSuccess with the response text or onFail when the request
 * returned null. The running field is the only state the tasks share with isBusy.
 */
package com.dralelin.sdk.http;

import android.util.Log;

import com.dralelin.sdk.http.entity.HttpEntity;
import com.dralelin.sdk.http.methods.HttpGet;
import com.dralelin.sdk.http.methods.HttpPost;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AsyncHttpClient implements HttpClient {

    /**
     * Supplied by the caller; every request method submits its task here, so the pool's size
     * bounds how many requests run at once.
     */
    public final ExecutorService executor;
    /**
     * Set to true on the calling thread before a task is submitted and set back to false inside
     * the task once the request has returned, before the callback runs; isBusy reads it.
     */
    public boolean running;

    public AsyncHttpClient(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void get(final String url, final ResponseCallback callback) {
        // Set before execute so that isBusy already reports true while the task is still waiting
        // in the executor's queue.
        this.running = true;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpGet httpGet = new HttpGet(url);
                String res = httpGet.execute();
                // Cleared before the callback so code run from onSuccess or onFail sees the client
                // as idle.
                AsyncHttpClient.this.running = false;
                // A null callback is allowed; the response is then dropped.
                if (callback != null) {
                    if (res != null) {
                        callback.onSuccess(res);
                    } else {
                        callback.onFail();
                    }
                }
            }
        });
    }

    @Override
    public boolean isBusy() {
        return this.running;
    }

    @Override
    public void getForm(final String url, final Map<String, String> params, final ResponseCallback callback) {
        this.running = true;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the other methods, this task catches exceptions from building or sending
                // the request and only logs them, so neither callback runs in that case.
                try {
                    // the parameters are also sent as request headers
                    String result = new HttpGet(url, params, params).execute();
                    AsyncHttpClient.this.running = false;
                    if (callback != null) {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFail();
                        }
                    }
                } catch (Exception e) {
                    Log.e("MTZXSDK", "AsyncHttpClient error");
                    Log.e("MTZXSDK", e.getMessage());
                }

            }
        });
    }

    @Override
    public void postForm(final String url, final Map<String, String> params, final ResponseCallback callback) {
        this.running = true;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Same flow as get, but the request is an HttpPost built from the params map; a
                // null from send is reported through onFail.
                String result = (new HttpPost(url, params)).send();
                AsyncHttpClient.this.running = false;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail();
                    }
                }

            }
        });
    }

    @Override
    public void post(final String url, final ResponseCallback callback) {
        this.running = true;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = (new HttpPost(url)).send();
                AsyncHttpClient.this.running = false;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail();
                    }
                }

            }
        });
    }

    @Override
    public void postEntity(final String url, final HttpEntity httpEntity, final ResponseCallback callback) {
        this.running = true;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = (new HttpPost(url, httpEntity)).send();
                AsyncHttpClient.this.running = false;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail();
                    }
                }

            }
        });
    }

    @Override
    public void postString(final String url, final String jsonBody, final ResponseCallback callback) {
        this.running = true;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The JSON text goes to sendJson as given; it is neither parsed nor checked here.
                String result = (new HttpPost(url)).sendJson(jsonBody);
                AsyncHttpClient.this.running = false;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail();
                    }
                }

            }
        });
    }

    @Override
    public void postWithHeaders(final String url, final Map<String, String> params,
                                 final Map<String, String> headers, final ResponseCallback callback) {
        this.running = true;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpPost httpPost = new HttpPost(url, params);
                // Headers are optional, and a null map sends the form without extra headers. Each
                // entry goes through addHeader on the HttpPost before send, so headers must be
                // added here and not after the request has gone out.
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        httpPost.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                String result = httpPost.send();
                AsyncHttpClient.this.running = false;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail();
                    }
                }
            }
        });
    }
}
