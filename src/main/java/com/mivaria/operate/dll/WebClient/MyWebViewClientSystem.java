/*
 * Replaces matching game scripts with rewritten copies as the WebView loads them. It also exposes
 * this object to the page as "JObject", so rewritten code can call getTimescale. The constructor
 * registers the client with WebEnginePreHook, which sets the rate through changespped. ruleOf uses
 * the settings in WebEngineConf to choose which words in which script are replaced.
 */
package com.mivaria.operate.dll.WebClient;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.dll.WebEnginePreHook;
import com.mivaria.operate.support.AlLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * WebViewClient put in place of the game's: rewrites the engine's scripts so their clock reads
 * {@code window.JObject.getTimescale()}, and offers that object to the page
 */
public class MyWebViewClientSystem
    extends WebViewClient
    implements MyWebViewClientInterface
{
    /**
     * volatile because the rate is written through changespped while the page's JavaScript thread
     * reads it through getTimescale.
     */
    public volatile double timescale = 1.0;
    public boolean bridgeAdded;

    public MyWebViewClientSystem() {
        WebEnginePreHook.setMyWebViewClientInterface(this);
    }

    @Override
    public void changespped(double value) {
        timescale = value;
    }

    @JavascriptInterface
    public double getTimescale() {
        return timescale;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // WebView calls shouldInterceptRequest on a background thread, so the bridge is added by
        // posting to the view's thread. The flag makes it happen only once per client.
        if (!bridgeAdded) {
            bridgeAdded = true;
            view.post(() -> view.addJavascriptInterface(MyWebViewClientSystem.this, "JObject"));
        }
        String url = request.getUrl().toString();
        String[] rule = ruleOf(url);
        // Requests that match no rule load normally.
        if (rule == null) {
            return super.shouldInterceptRequest(view, request);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The script is fetched in full, and every occurrence of the change word is
                // replaced. It is then served as UTF-8 JavaScript.
                String js = body.toString("UTF-8").replace(rule[0], rule[1]);
                return new WebResourceResponse("application/javascript", "UTF-8",
                        new ByteArrayInputStream(js.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            AlLog.e("[GT] rewrite " + url + " failed: " + e.getMessage());
            return super.shouldInterceptRequest(view, request);
        }
    }

    /** {change, replace} for the script at url, or null when no rule matches. */
    public static String[] ruleOf(String url) {
        WebEngineConf conf = WebEngineConf.getInstance();
        // Matching uses the URL without its query string. For example, ".../game.js?v=3" is
        // matched as ".../game.js".
        String path = url.split("\\?")[0];
        // In non-default mode, one rule applies to scripts whose path ends with the configured
        // filename. An empty filename or change word matches nothing.
        if (!conf.is_default) {
            if (!TextUtils.isEmpty(conf.filename) && path.endsWith(conf.filename)
                    && !TextUtils.isEmpty(conf.changeword)) {
                return new String[]{conf.changeword, conf.replaceword};
            }
            return null;
        }
        // In default mode, the engine rules are tried in the order cc, laya, cocos, egret, and the
        // first match wins. Only .js paths are considered, and matchReg is used as a regular
        // expression anywhere in the path.
        for (WebEngineInfo info : new WebEngineInfo[]{conf.webinfocc, conf.webinfolaya, conf.webinfococos, conf.webinfo_egret}) {
            if (info != null && path.endsWith(".js") && path.matches(".*" + info.matchReg + ".*")
                    && !"null".equals(info.changeWord)) {
                return new String[]{info.changeWord, info.replaceWord};
            }
        }
        return null;
    }
}
