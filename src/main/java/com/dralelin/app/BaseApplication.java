/*
 * Application subclass that is created once per process before any activity. It publishes itself
 * in a static context, starts the xUtils library with debug off, and sets up a process-wide
 * WebView resource cache. The cache builder goes to the library singleton, which MainActivity
 * later uses when it loads the game URL.
 */
package com.dralelin.app;

import android.content.Context;
import android.util.Log;

import com.dralelin.sdk.DralelinApplicaton;

import java.io.File;

import org.xutils.x;

import ren.yale.android.cachewebviewlib.ResourceInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class BaseApplication extends DralelinApplicaton {
    /**
     * Set in onCreate. SharedPref.getInstance reads it, so it is null until the application has
     * been created.
     */
    public static Context context;

    /**
     * 初始化Webview缓存
     */
    private void initWebView() {
        WebViewCacheInterceptor.Builder builder;
        builder = new WebViewCacheInterceptor.Builder(BaseApplication.this);
        builder.setDebug(false);
        CacheExtensionConfig webViewCacheExtensionConfig = new CacheExtensionConfig();
        webViewCacheExtensionConfig.addExtension("json");
        webViewCacheExtensionConfig.addExtension("mp3");
        webViewCacheExtensionConfig.addExtension("zzp");
        webViewCacheExtensionConfig.addExtension("bin");
        builder.setCacheExtensionConfig(webViewCacheExtensionConfig);
        // The cache lives under the app's cache directory with a limit of 1024 * 1024 * 300 =
        // 314,572,800 bytes (300 MiB). Connect and read timeouts are 30 seconds each.
        builder.setCachePath(new File(BaseApplication.this.getCacheDir(), "CacheWebViewCache"))
                .setCacheSize(1024 * 1024 * 300)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(30);
        // Returns true for every URL, so this filter excludes no request.
        builder.setResourceInterceptor(new ResourceInterceptor() {
            @Override
            public boolean interceptor(String url) {
                return true;
            }
        });
        WebViewCacheInterceptorInst.getInstance().init(builder);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        x.Ext.init(this);
        x.Ext.setDebug(false);

        // webview 二次开发缓存
        initWebView();
    }

    public void onViewInitFinished(boolean b) {
        Log.d("app", " onViewInitFinished is " + b);
    }
}
