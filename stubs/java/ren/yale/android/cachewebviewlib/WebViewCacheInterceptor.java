// Stand-in for CacheWebView (ren.yale.android.cachewebviewlib), which is not served by any registry: the members the app calls, a small working cache.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/**
 * Stores the resources it loads (those the interceptor accepts, with a configured extension) as
 * files under the cache path, keeping the directory within the cache size (oldest files go first).
 */
public class WebViewCacheInterceptor {
    private static final String TAG = "CacheWebView";

    private final Builder builder;

    WebViewCacheInterceptor(Builder builder) {
        this.builder = builder;
    }

    /**
     * Unlike the library, which caches as WebView requests pass through its interceptRequest
     * (absent here), this loadUrl downloads the URL itself on a new thread and writes it to disk.
     */
    void loadUrl(final String url, final String userAgent) {
        if (url == null || builder.cachePath == null || builder.extensionConfig == null
                || !builder.extensionConfig.canCache(url)
                || (builder.resourceInterceptor != null && !builder.resourceInterceptor.interceptor(url))) {
            return;
        }
        final File file = new File(builder.cachePath, key(url));
        if (file.exists()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                store(url, userAgent, file);
            }
        }, "CacheWebView").start();
    }

    private void store(String url, String userAgent, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) (builder.connectTimeoutSecond * 1000));
            connection.setReadTimeout((int) (builder.readTimeoutSecond * 1000));
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            builder.cachePath.mkdirs();
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (part.length() > builder.cacheSize || !part.renameTo(file)) {
                part.delete();
                return;
            }
            trim();
        } catch (Exception e) {
            if (builder.debug) {
                Log.e(TAG, "cache " + url, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private synchronized void trim() {
        File[] files = builder.cachePath.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (int i = 0; i < files.length && total > builder.cacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    public static class Builder {
        final Context context;
        boolean debug;
        CacheExtensionConfig extensionConfig;
        /**
         * The cache path stays null here until setCachePath is called, and loadUrl then caches
         * nothing; the library's builder supplies a default directory under the app's cache dir.
         */
        File cachePath;
        /**
         * The cache size defaults to 0 here, so every non-empty download is discarded; the library
         * defaults it to 100 MB.
         */
        long cacheSize;
        /**
         * Both timeouts default to 0 here, which HttpURLConnection treats as no timeout; the
         * library defaults them to 20 seconds.
         */
        long connectTimeoutSecond;
        long readTimeoutSecond;
        ResourceInterceptor resourceInterceptor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            this.extensionConfig = config;
            return this;
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long seconds) {
            this.connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setReadTimeoutSecond(long seconds) {
            this.readTimeoutSecond = seconds;
            return this;
        }

        public Builder setResourceInterceptor(ResourceInterceptor resourceInterceptor) {
            this.resourceInterceptor = resourceInterceptor;
            return this;
        }
    }
}
