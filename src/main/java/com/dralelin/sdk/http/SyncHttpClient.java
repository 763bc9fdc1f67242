/*
 * Performs each request directly on the calling thread by building an HttpGet or HttpPost and
 * sending it. It then calls onSuccess with the response text, or onFail when the request returned
 * null, all before the method returns. Because nothing runs in the background, isBusy is always
 * false.
 */
package com.dralelin.sdk.http;

import com.dralelin.sdk.http.entity.HttpEntity;
import com.dralelin.sdk.http.methods.HttpGet;
import com.dralelin.sdk.http.methods.HttpPost;

import java.util.Map;

public class SyncHttpClient implements HttpClient {

    @Override
    public void postForm(String url, Map<String, String> params, ResponseCallback callback) {
        String result = (new HttpPost(url, params)).send();
        // The callback runs on the caller's thread before postForm returns; a null callback just
        // discards the result.
        if (callback != null) {
            if (result != null) {
                callback.onSuccess(result);
            } else {
                callback.onFail();
            }
        }

    }

    @Override
    public void post(String url, ResponseCallback callback) {
        String result = (new HttpPost(url)).send();
        if (callback != null) {
            if (result != null) {
                callback.onSuccess(result);
            } else {
                callback.onFail();
            }
        }

    }

    @Override
    public void get(String url, ResponseCallback callback) {
        HttpGet httpGet = new HttpGet(url);
        // HttpGet.execute returns null on any non-200 status or on an exception, so those cases
        // reach onFail.
        String res = httpGet.execute();
        if (callback != null) {
            if (res != null) {
                callback.onSuccess(res);
            } else {
                callback.onFail();
            }
        }

    }

    @Override
    public boolean isBusy() {
        // Returns false in every case, since each call blocks until its callback has run.
        return false;
    }

    @Override
    public void postString(String url, String jsonBody, ResponseCallback callback) {
        // The JSON string goes to sendJson unchanged, while postForm passes a map instead.
        String result = (new HttpPost(url)).sendJson(jsonBody);
        if (callback != null) {
            if (result != null) {
                callback.onSuccess(result);
            } else {
                callback.onFail();
            }
        }

    }

    @Override
    public void postEntity(String url, HttpEntity httpEntity, ResponseCallback callback) {
        String result = (new HttpPost(url, httpEntity)).send();
        if (callback != null) {
            if (result != null) {
                callback.onSuccess(result);
            } else {
                callback.onFail();
            }
        }

    }

    @Override
    public void getForm(String url, Map<String, String> params, ResponseCallback callback) {
        // Here params only build the query string; unlike the async getForm, they are not also
        // sent as headers.
        HttpGet httpGet = new HttpGet(url, params);
        String res = httpGet.execute();
        if (callback != null) {
            if (res != null) {
                callback.onSuccess(res);
            } else {
                callback.onFail();
            }
        }

    }

    @Override
    public void postWithHeaders(String url, Map<String, String> params, Map<String, String> headers, ResponseCallback callback) {
        // SyncHttpClient不支持自定义headers
    }
}
