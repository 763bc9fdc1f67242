package com.mivaria.operate.support.component.webview;

/**
 * Shared web view settings: who handles the intents of links that are not web pages.
 */
public class WebviewContext {
    /**
     * Null until setIntentHandler is called; volatile so every thread sees the latest handler.
     */
    public static volatile IntentHandler intentHandler;

    public static void setIntentHandler(IntentHandler handler) {
        intentHandler = handler;
    }
}
