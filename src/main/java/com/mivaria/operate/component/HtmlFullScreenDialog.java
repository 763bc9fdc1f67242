/*
 * Extends HtmlDialog with a window that fills the screen and a navigation bar. The bar's close
 * view always dismisses; its other views and the back key go back through the page history first.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.Navigation;

/**
 * A web page in a dialog over the whole screen, with the navigation bar (title, back, close);
 * used when the page keeps the game's orientation.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(Activity activity, String url, AbsDialog.Builder builder) {
        // A layout already set on the builder is kept; otherwise the SDK's HTML fragment layout is
        // used.
        super(activity, url, 0, builder.layout(builder.layout != 0 ? builder.layout : Res.layout("thee_ope_support_fragment_html")));
    }

    @Override
    public void onInit() {
        super.onInit();
        Window window = getWindow();
        if (window != null) {
            // Stretches the dialog window to the full screen and hides the status bar.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        View bar = findViewById(Res.id("thee_navigation_bar"));
        if (bar != null) {
            View title = bar.findViewById(Res.id("thee_nav_title"));
            if (title instanceof TextView && builder.title != null) {
                ((TextView) title).setText(builder.title);
            }
            // Any bar view other than thee_nav_close goes back in the web view while it has
            // history; the close view, or an empty history, dismisses the dialog.
            new Navigation(bar).backAction(view -> {
                if (view.getId() != Res.id("thee_nav_close") && webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same rule and falls back to the dialog's own handling once no
        // history is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
