/*
 * Stacks a WebView and a thin horizontal ProgressBar in a FrameLayout, and BaseWebChromeClient
 * drives the bar. The WebViewClient sends every link through handleUrl, which keeps http and https
 * in the view and hands other schemes to WebviewContext.intentHandler or the system. It also
 * reports main-frame errors to urlErrorListener. loadUrl records the first real url as entryUrl.
 * invokeJsMethod builds a javascript: url and posts its load.
 */
package com.mivaria.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * A web view (id thee_native_webview) with a thin loading bar on top (id thee_smooth_progress_bar).
 * Web links load in place; other links go as a view intent to the {@link WebviewContext} handler,
 * else to the system. A main-frame load error goes to the {@link UrlErrorListener}.
 */
public class AlWebView extends FrameLayout {
    public final WebView webView;
    public final ProgressBar progressBar;
    /**
     * Empty until loadUrl sees a url that is not an about: url. loadUrl fills it only while it is
     * empty, and reloadUrl always overwrites it.
     */
    public String entryUrl = "";
    /**
     * Null means load errors are dropped.
     */
    public UrlErrorListener urlErrorListener;

    public AlWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(Res.id("thee_native_webview"));
        // Added first, so the progress bar added next draws above it.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(Res.id("thee_smooth_progress_bar"));
        progressBar.setMax(100);
        // Height is 2 dp rounded to whole pixels: at density 2.75, (int)(5.5 + 0.5) = 6 px. It
        // matches the parent's width at the default top-left gravity, so it lies along the top
        // edge.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f)));

        WebSettings settings = webView.getSettings();
        // javascript: urls, and with them invokeJsMethod, only run with JavaScript enabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the WebView's own load; returning false lets it load in
                // place.
                return handleUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources such as images or scripts are ignored. Only the page itself
                // failing reaches the listener.
                if (request.isForMainFrame() && urlErrorListener != null) {
                    urlErrorListener.onUrlError(request.getUrl().toString(), String.valueOf(error.getDescription()));
                }
            }
        });
        // Calling setWebChromeClient below replaces this client. A client set there no longer
        // moves the progress bar unless it extends BaseWebChromeClient.
        webView.setWebChromeClient(new BaseWebChromeClient(this));
    }

    /** A web page loads in the view; any other link is handed on as a view intent. */
    private boolean handleUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A registered handler takes every non-web link, and the system is not asked.
        IntentHandler handler = WebviewContext.intentHandler;
        if (handler != null) {
            handler.handleIntent(intent);
            return true;
        }
        try {
            // NEW_TASK is needed because getContext() may not be an activity, and starting an
            // activity from a non-activity context without it throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            AlLog.e(e, "open %s", url);
            ActivityExt.toast(Res.string("thee_webview_unsupported_scheme"));
        }
        return true;
    }

    /** Makes the web view see-through. */
    public void setTranslate() {
        // The frame and the WebView must both be transparent for what lies behind to show.
        setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setMediaPlaybackRequiresUserGesture() {
        // Sets the user-gesture requirement to false, so page media may start playing on its own.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object object, String name) {
        // Exposes the object to page JavaScript under the given name. On API 17 and up, only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(object, name);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void loadUrl(String url) {
        // about: urls such as about:blank never become the entry url. A null url is not recorded
        // but is still handed to the WebView.
        if ("".equals(entryUrl) && url != null && !url.startsWith("about:")) {
            entryUrl = url;
        }
        webView.loadUrl(url);
    }

    /** Loads the url again as the page's first one. */
    public void reloadUrl(String url) {
        // Unlike loadUrl, this overwrites an entry url that is already set.
        entryUrl = url;
        webView.loadUrl(url);
    }

    /** The url the page was first opened with ("" before). */
    public String getEntryUrl() {
        return entryUrl;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    /** Calls the page's function fn with the arguments (texts quoted, others as they are), on the main thread. */
    public void invokeJsMethod(String fn, Object... args) {
        StringBuilder js = new StringBuilder("javascript:").append(fn).append('(');
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) js.append(',');
                Object arg = args[i];
                // Numbers and booleans go in raw. Anything else, null included (as the text null),
                // becomes a quoted JSON string: invokeJsMethod("cb", 1, true, "a\"b") gives
                // javascript:cb(1,true,"a\"b"). A null args array gives cb().
                js.append(arg instanceof Number || arg instanceof Boolean ? String.valueOf(arg)
                        : JSONObject.quote(String.valueOf(arg)));
            }
        }
        js.append(')');
        final String script = js.toString();
        // Posting moves the load onto the view's UI thread, where WebView calls must run. Callers
        // on other threads, such as a JavaScript interface, can therefore use this method.
        post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    public interface UrlErrorListener {
        void onUrlError(String url, String message);
    }

    /** Moves the loading bar with the page's progress and hides it once loaded. */
    public static class BaseWebChromeClient extends WebChromeClient {
        public final AlWebView alWebView;

        public BaseWebChromeClient(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar runs from 0 to 100, matching setMax(100) in the constructor.
            alWebView.progressBar.setProgress(newProgress);
            // The bar hides at 100 and shows again as soon as a new load reports less.
            alWebView.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }
}
