/*
 * Sends a form-encoded POST with HttpURLConnection and returns the response body as a UTF-8
 * string.
 */
package com.mivaria.operate.dll.WebClient;

import android.content.Context;

import com.mivaria.operate.support.AlLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Plain form POST for the pre-hook requests (run before the SDK's network stack exists)
 */
public class HttpTool {
    public static String doPostRequest(Context context, String url, String formBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading each time out after 3 seconds.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            AlLog.e("[GT] post " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            // The connection is closed on every path, including the early return for a non-200
            // status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
