/*
 * Names the HTTP methods used here, each paired with Volley's int code. It also holds the
 * HttpURLConnection helpers that carry a Request out: opening a connection with its method,
 * timeouts and headers and writing the POST body, resolving a redirect location, and building
 * URL-encoded query strings. openConnection is an instance method, so the enum value decides
 * whether a body is written.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求方式，value() 与 Volley 的 {@link com.android.volley.Request.Method} 取值一致
 */
public enum Method {
    GET("GET", com.android.volley.Request.Method.GET),
    POST("POST", com.android.volley.Request.Method.POST),
    HEAD("HEAD", com.android.volley.Request.Method.HEAD);

    public final String name;
    private final int value;

    Method(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * The response's Location header; a path-only one is resolved against the requested url.
     */
    public static String location(HttpURLConnection conn) throws IOException {
        String location = conn.getHeaderField("Location");
        if (location != null && location.startsWith("/")) {
            location = new URL(conn.getURL(), location).toString();
        }
        return location;
    }

    /**
     * 打开请求对应的连接：请求方式、超时、请求头，POST 时写入请求体
     */
    public HttpURLConnection openConnection(Request request) throws IOException {
        URL url = new URL(request.url());
        // Opens through the same connection service as TaskDownload. Method, timeouts and
        // properties must all be set before the output stream below, or any read, starts the
        // request.
        HttpURLConnection conn = (HttpURLConnection) NetworkContext.dnsService().openResolvedConnection(url);
        conn.setRequestMethod(name);
        conn.setConnectTimeout(Request.TIMEOUT_CONNECTION);
        conn.setReadTimeout(Request.TIMEOUT_READ_STREAM);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        Map<String, String> headers = request.headers();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        if (this == POST) {
            // A ByteArrayRequest sends its bytes; any other request sends its body map
            // form-encoded as UTF-8.
            byte[] body = request instanceof ByteArrayRequest
                    ? ((ByteArrayRequest) request).data
                    : encodeParams(request.body()).getBytes("UTF-8");
            // A Content-Type header given by the caller wins; the lookup matches the exact field
            // spelling.
            if (!headers.containsKey("Content-Type")) {
                conn.setRequestProperty("Content-Type", request.getContentType());
            }
            conn.setDoOutput(true);
            // The fixed length has to be set before getOutputStream; it sends a known
            // Content-Length and streams the body without buffering it.
            conn.setFixedLengthStreamingMode(body == null ? 0 : body.length);
            OutputStream out = conn.getOutputStream();
            try {
                if (body != null) {
                    out.write(body);
                }
                out.flush();
            } finally {
                out.close();
            }
        }
        // For POST the request is already sent; the caller reads the response from the returned
        // connection.
        return conn;
    }

    /**
     * 把参数以 URL 编码方式追加到 url 后，url 已有参数时以 & 连接
     */
    public static String joinParams(String url, Map<String, String> params) {
        String query = encodeParams(params);
        if (TextUtils.isEmpty(query) || url == null) {
            return url;
        }
        // Joins with ? when the url has none, with nothing after a trailing ? or &, and otherwise
        // with &: a?x=1 plus k=v gives a?x=1&k=v. Empty params or a null url return the url
        // unchanged.
        return url + (url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&")) + query;
    }

    /** key1=value1&key2=value2，UTF-8 URL 编码 */
    static String encodeParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are encoded separately, so a space becomes + and an & or =
                // inside them is escaped; a null value is sent as empty.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
