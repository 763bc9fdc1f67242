package com.mivaria.operate.component;

/**
 * A full-screen page that the back key leaves for the game once the page has no history left.
 */
public class HtmlFullScreenBackGameFragment extends HtmlFullScreenFragment {

    /** True when back should close the page (nothing to go back to in it). */
    public boolean shouldCloseOnBack() {
        // With no web view yet, there is nothing to go back to, so back closes the page.
        return webView == null || !webView.canGoBack();
    }
}
