/*
 * Puts an AlWebView into an activity and checks two things. invokeJsMethod builds a javascript:
 * URL from a method name and arguments and loads it once the main looper runs. The page's
 * WebViewClient keeps http(s) links in the page and passes other schemes as ACTION_VIEW intents to
 * the WebviewContext handler. tearDown clears that static handler so it cannot outlive the test.
 */
package com.mivaria.operate.support.component.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.mivaria.operate.support.AlContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Page callbacks are called with quoted texts; links that are not web pages go to the intent handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlWebViewTest {
    private AlWebView page;

    @Before
    public void setUp() {
        AlContext.context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set as the activity content so the view sits in a window like a shown page.
        page = new AlWebView(activity);
        activity.setContentView(page);
    }

    @After
    public void tearDown() {
        WebviewContext.setIntentHandler(null);
    }

    @Test
    public void invokeJsMethodQuotesTexts() {
        // The string argument is wrapped in quotes with its inner quotes escaped, while 3 and true
        // stay bare. Arguments are joined by commas with no spaces.
        page.invokeJsMethod("fabJsApi.onPay", "{\"code\":\"0\"}", 3, true);
        // The load is posted, so the looper must run before the last URL is read.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:fabJsApi.onPay(\"{\\\"code\\\":\\\"0\\\"}\",3,true)", shadowOf(page.webView).getLastLoadedUrl());
        // With no arguments the call ends in empty parentheses.
        page.invokeJsMethod("fabJsApi.onBackPressed");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:fabJsApi.onBackPressed()", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void onlyWebLinksLoadInThePage() {
        final List<Intent> handled = new ArrayList<>();
        WebviewContext.setIntentHandler(handled::add);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // false lets the WebView load the https page itself, and true means the link went to the
        // handler instead.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://127.0.0.1/page"));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "weixin://dl/business"));
        assertEquals(1, handled.size());
        assertEquals(Intent.ACTION_VIEW, handled.get(0).getAction());
        assertEquals("weixin://dl/business", handled.get(0).getDataString());

        // getEntryUrl keeps the first loaded URL; the later load of /b leaves it as /a.
        page.loadUrl("https://127.0.0.1/a");
        page.loadUrl("https://127.0.0.1/b");
        assertEquals("https://127.0.0.1/a", page.getEntryUrl());
    }
}
