/*
 * Sends one HTTP POST through HttpURLConnection and returns the response body as a string, or null
 * when the status is not 200 or any step throws. A request holds a URL, an optional entity and an
 * optional header map, set through a constructor or through addHeader. send() streams the entity,
 * while sendJson() ignores it and writes a given JSON string instead. For https URLs, both methods
 * first install process-wide TLS defaults, then use 30-second timeouts, log failures to Logcat and
 * a log file, and disconnect in finally.
 */
package com.dralelin.sdk.http.methods;

import android.text.TextUtils;
import android.util.Log;

import com.dralelin.sdk.http.entity.HttpEntity;
import com.dralelin.sdk.http.entity.UrlEncodedFormEntity;
import com.dralelin.sdk.http.utils.HttpConstants;
import com.dralelin.sdk.http.utils.HttpUtils;
import com.dralelin.sdk.utils.LogToFileUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPost {

    public final String url;

    /**
     * Written by send(); when null, send() posts no body and uses the form-urlencoded content
     * type.
     */
    public HttpEntity body;

    /**
     * Null and empty both mean no extra headers are sent; addHeader creates the map on first use.
     */
    public Map<String, String> headers;


    public HttpPost(String url) {
        this.url = url;
        this.body = null;
        this.headers = null;
    }

    /**
     * Does nothing when either argument is null or empty. The HashMap matches names
     * case-sensitively, so "accept" and "Accept" become two entries.
     */
    public void addHeader(String headerName, String headerValue) {
        if (!TextUtils.isEmpty(headerName) && !TextUtils.isEmpty(headerValue)) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            if (headers.containsKey(headerName)) {
                headers.remove(headerName);
            }
            headers.put(headerName, headerValue);
        }
    }

    public HttpPost(String url, HttpEntity body) {
        this.url = url;
        this.body = body;
        this.headers = null;
    }

    public HttpPost(String url, HttpEntity body, Map<String, String> headers) {
        this(url, body);
        // Keeps the caller's map itself, so later addHeader calls write into that same map.
        this.headers = headers;
    }

    /**
     * If encoding the parameters throws, the exception is only logged and body stays null, so
     * send() posts an empty request.
     */
    public HttpPost(String url, Map<String, String> params) {
        this.url = url;
        if (params != null) {
            try {
                this.body = new UrlEncodedFormEntity(params);
            } catch (Exception e) {
                Log.e("MTZXSDK", "HttpPost URL encode parameter pairs exception.", e);
                LogToFileUtil.writeLog("MTZXSDK",
                        "HttpPost URL encode parameter pairs exception." + e.toString());
            }
        }
    }

    public String send() {
        String responseStr = null;
        HttpURLConnection connection = null;
        try {
            // The prefix check is case-sensitive. The TLS setup replaces the defaults for every
            // HttpsURLConnection in the process, not only this request.
            if (url.startsWith("https")) {
                HttpUtils.installSslDefaults();
            }
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Set before the custom headers so that a Content-Type entry in headers replaces it,
            // since setRequestProperty overwrites an existing key.
            connection.setRequestProperty("Content-Type",
                body == null ? HttpConstants.CONTENT_TYPE_FORM_URLENCODED : body.getContentType());
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    // Values are URL-encoded as UTF-8, so "a b" is sent as "a+b"; names are sent
                    // as given.
                    connection.setRequestProperty(key, URLEncoder.encode(headers.get(key), "UTF-8"));
                }
            }
            if (body != null) {
                body.writeTo(connection.getOutputStream());
            }
            // Only status 200 counts as success; any other code, including 201 or 204, leaves
            // responseStr null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                responseStr = HttpUtils.readStream(connection.getInputStream());
            } else {
                Log.e("MTZXSDK",
                    "HttpPost http post connection failed. code:" + connection.getResponseCode() + "\nurl:" + url);
                LogToFileUtil.writeLog("MTZXSDK",
                    "HttpPost http post connection failed. code:" + connection.getResponseCode() + "\nurl:" + url);
            }
        } catch (Exception e) {
            // Any failure, from a malformed URL to a timeout, ends here and shows up to the caller
            // only as a null return.
            Log.e("MTZXSDK", "HttpPost HttpPost Exception", e);
            LogToFileUtil.writeLog("MTZXSDK",
                "HttpPost HttpPost Exception：" + e.toString());
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("MTZXSDK", "HttpPost connection. disconnect Exception", e);
                    LogToFileUtil.writeLog("MTZXSDK",
                        "HttpPost connection. disconnect Exception：" + e.toString());
                }
            }
        }
        return responseStr;
    }

    /**
     * Same flow as send(), but with a JSON content type and jsonParam as the body; a null
     * jsonParam sends no body.
     */
    public String sendJson(String jsonParam) {
        HttpURLConnection connection = null;
        String responseStr = null;
        try {
            if (url.startsWith("https")) {
                HttpUtils.installSslDefaults();
            }
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", HttpConstants.CONTENT_TYPE_JSON);
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, URLEncoder.encode(headers.get(key), "UTF-8"));
                }
            }
            if (jsonParam != null) {
                // try-with-resources closes the output stream once the bytes are written, before
                // the response code is read.
                try (OutputStream outputStream = connection.getOutputStream()) {
                    byte[] input = jsonParam.getBytes();
                    outputStream.write(input, 0, input.length);
                }
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                responseStr = HttpUtils.readStream(connection.getInputStream());
            } else {
                Log.e("MTZXSDK",
                    "http post connection failed. code:" + connection.getResponseCode() + "\nurl:" + url);
                LogToFileUtil.writeLog("MTZXSDK",
                    "http post connection failed. code:" + connection.getResponseCode() + "\nurl:" + url);
            }
        } catch (Exception e) {
            Log.e("MTZXSDK", "HttpPost Exception", e);
            LogToFileUtil.writeLog("MTZXSDK",
                "HttpPost Exception：" + e.toString());
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("MTZXSDK", "HttpPost Exception. disconnect Exception", e);
                    LogToFileUtil.writeLog("MTZXSDK",
                        "HttpPost Exception. disconnect Exception：" + e.toString());
                }
            }
        }
        return responseStr;
    }

}
