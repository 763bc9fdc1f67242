package com.mivaria.operate.component;

import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.web.BasicJsInterface;

/**
 * A full-screen page that offers the page the basic native object "basicNativeApi" (its
 * dismiss() closes the page).
 */
public class HtmlJsFullScreenFragment extends HtmlFullScreenFragment {

    public BasicJsInterface jsInterface;

    @Override
    public void initView() {
        super.initView();
        if (webView != null) {
            jsInterface = new BasicJsInterface(getActivity(), webView) {
                @Override
                @JavascriptInterface
                public void dismiss() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(HtmlJsFullScreenFragment.this::close);
                    }
                }
            };
            webView.addJsInterface(jsInterface, BasicJsInterface.NAME);
        }
    }
}
