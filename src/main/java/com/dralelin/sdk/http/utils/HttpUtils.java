/*
 * Helpers for the HTTP request classes: installing process-wide TLS defaults, reading a response
 * stream into a string, and building a URL-encoded query string from a map. installSslDefaults()
 * changes static HttpsURLConnection state, so it affects every later HTTPS connection in the
 * process, not just the caller's.
 */
package com.dralelin.sdk.http.utils;

import android.util.Log;

import com.dralelin.sdk.http.ssl.HostnameBlacklistVerifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpUtils {

    public static final String PARAM_SEPARATOR = "&";
    public static final String KEY_VALUE_SEPARATOR = "=";

    public static void installSslDefaults() throws NoSuchAlgorithmException, KeyManagementException {
        // A new instance is created on each call, but every instance reads the same static
        // blacklist, so they all behave alike.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameBlacklistVerifier());
        SSLContext sc;
        final String protocol = "TLS";
        sc = SSLContext.getInstance(protocol);
        // Null trust managers select the platform's default certificate validation.
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Reads line by line and joins the lines without terminators, so "a\nb" becomes "ab". Returns
     * null on an IOException; closing the reader also closes is.
     */
    public static String readStream(InputStream is) {
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(is);
            BufferedReader buffer = new BufferedReader(in);
            StringBuffer sbf = new StringBuffer();
            String strLine;
            while ((strLine = buffer.readLine()) != null) {
                sbf.append(strLine);
            }
            return sbf.toString();
        } catch (IOException e) {
            Log.d("MTZXSDK", "HttpUtils parseHttpResponse InputStreamReader analysis exception");
            Log.e("MTZXSDK", e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null for a null map and "" for an empty one. Pairs follow the map's iteration order,
     * and a null value gives "key=", so {q: "a b", x: null} yields "q=a+b&x=" with the pairs in
     * either order.
     */
    public static String buildQueryString(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        String queryString = null;
        if (params != null) {
            StringBuilder query = new StringBuilder();
            for (String key : params.keySet()) {
                String name = URLEncoder.encode(key, encoding);
                String value = params.get(key) != null ? URLEncoder.encode(params.get(key), encoding) : "";
                if (query.length() > 0) {
                    query.append(PARAM_SEPARATOR);
                }
                query.append(name).append(KEY_VALUE_SEPARATOR).append(value);
            }
            queryString = query.toString();
        }
        return queryString;
    }
}
