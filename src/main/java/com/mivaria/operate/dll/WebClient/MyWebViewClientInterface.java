package com.mivaria.operate.dll.WebClient;

/**
 * <p>
 * Receives the web speed rate
 */
public interface MyWebViewClientInterface {
    /**
     * The value becomes the page's timescale, where 1.0 is normal speed.
     */
    void changespped(double value);
}
