package com.mivaria.operate.support.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;

/**
 * A dialog that shows a web page in the {@link AlWebView} of its layout. A page that fails to load
 * shows the error view (layout thee_ope_support_webview_layout_abnormal) beside the page, in its parent.
 */
public class HtmlDialog extends AbsDialog implements AlWebView.UrlErrorListener {
    public final String pageUrl;
    public final int navigation;
    public AlWebView webView;
    public View errorView;

    public HtmlDialog(Activity activity, String url, int navigation, Builder builder) {
        super(activity, builder);
        this.pageUrl = url;
        this.navigation = navigation;
        // Records the activity as the dialog's owner.
        setOwnerActivity(activity);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The search covers the whole window, so the AlWebView can sit anywhere in the layout.
        // With none, nothing loads.
        webView = findWebView(getWindow().getDecorView());
        if (webView != null) {
            initWebView();
            webView.loadUrl(NetworkContext.recovery().lookup(pageUrl));
        }
    }

    public void initWebView() {
        webView.urlErrorListener = this;
    }

    /** The first {@link AlWebView} in the view tree, or null. */
    static AlWebView findWebView(View view) {
        // Depth first in child order: the first match wins.
        if (view instanceof AlWebView) return (AlWebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AlWebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shows the error view; it is made once, beside the page. */
    @Override
    public void onUrlError(String url, String msg) {
        // The error view is made on the first error only. Later errors show the same view again.
        if (errorView == null) {
            if (webView != null && webView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) webView.getParent();
                errorView = LayoutInflater.from(getContext()).inflate(Res.layout("thee_ope_support_webview_layout_abnormal"), parent, false);
                parent.addView(errorView);
            } else {
                // Without a web view in a ViewGroup parent, the error is neither shown nor logged.
                return;
            }
            View close = errorView.findViewById(Res.id("thee_webview_error_view_close"));
            // The error view's close button dismisses the whole dialog.
            if (close != null) close.setOnClickListener(v -> dismiss());
        }
        AlLog.e("load %s failed: %s", url, msg);
        errorView.setVisibility(View.VISIBLE);
    }
}
