/*
 * Performs a single GET request with HttpURLConnection. It appends encoded parameters to the URL,
 * sets the stored headers as request properties, and returns the body text only for status 200.
 * Every failure, whether a non-200 status or an exception, is logged and yields null, which the
 * clients turn into onFail.
 */
package com.dralelin.sdk.http.methods;

import android.text.TextUtils;
import android.util.Log;

import com.dralelin.sdk.http.utils.HttpUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpGet {
    public final String url;
    public final Map<String, String> params;
    /**
     * Not final, so addHeader can create the map when a constructor left it null.
     */
    public Map<String, String> headers;

    public HttpGet(String url) {
        this.url = url;
        this.params = null;
    }

    public HttpGet(String url, Map<String, String> params, Map<String, String> headers) {
        this.url = url;
        this.params = params;
        this.headers = headers;
    }

    public void addHeader(String key, String value) {
        // Empty or null keys and values are ignored; adding a key again replaces its value.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            if (this.headers == null) {
                this.headers = new HashMap();
            }

            if (this.headers.containsKey(key)) {
                this.headers.remove(key);
            }

            this.headers.put(key, value);
        }

    }

    public HttpGet(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public String execute() {
        String result = null;
        HttpURLConnection connection = null;

        try {
            String encodedParams = HttpUtils.buildQueryString(this.params, "UTF-8");
            String requestUrl = this.url;
            // For example, "path?a=1" with params "b=2" becomes "path?a=1&b=2", while "path" with
            // no "?" becomes "path?b=2"; a trailing "&" is not doubled.
            if (encodedParams != null) {
                if (requestUrl.contains("?")) {
                    if (!requestUrl.endsWith("&")) {
                        requestUrl = requestUrl + "&";
                    }

                    requestUrl = requestUrl + encodedParams;
                } else {
                    requestUrl = requestUrl + "?" + encodedParams;
                }
            }

            URL u = new URL(requestUrl);
            connection = (HttpURLConnection)u.openConnection();
            connection.setDoInput(true);
            // Output stays disabled on a GET since no body is written here.
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // Both timeouts are 30000 ms, so a stalled connect or read ends after 30 seconds with
            // an exception that the catch below handles.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (this.headers != null && !this.headers.isEmpty()) {
                Iterator<String> iterator = this.headers.keySet().iterator();

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    connection.setRequestProperty(key, this.headers.get(key));
                }
            }

            int code = connection.getResponseCode();
            // Only exactly 200 counts as success; other 2xx codes such as 204 fall into the
            // failure branch and return null.
            if (code == 200) {
                InputStream is = connection.getInputStream();
                result = HttpUtils.readStream(is);
            } else {
                Log.e("MTZXSDK", "get connection failed. code:" + connection.getResponseCode() + "\nurl:" + this.url);
            }
        } catch (Exception e) {
            Log.e("MTZXSDK", "HttpGet Exception", e);
        } finally {
            // Disconnect runs on every path, including after an exception, so the connection is
            // closed before the result is returned.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("MTZXSDK", "HttpGet connection. disconnect Exception", e);
                }
            }

        }

        return result;
    }
}
