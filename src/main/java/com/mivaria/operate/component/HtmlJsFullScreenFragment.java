package com.mivaria.operate.component;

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
        // closing() registers the object on fragment.webView, which would throw on a null web
        // view.
        if (webView != null) {
            jsInterface = BasicJsInterface.closing(this);
        }
    }
}
