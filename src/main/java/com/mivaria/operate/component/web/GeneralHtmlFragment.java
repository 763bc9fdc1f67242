package com.mivaria.operate.component.web;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * A general web page of the SDK (server action "inner_link" with container "general"): url,
 * title and navigation style come from the action's arguments; the page gets "basicNativeApi".
 */
public class GeneralHtmlFragment extends HtmlFragment {

    public BasicJsInterface jsInterface;

    public static void show(Activity activity, JSONObject args) {
        // A missing url or an invalid activity starts nothing. A missing title gives "" and a
        // missing navigation style gives 0.
        if (args == null || TextUtils.isEmpty(args.optString("url")) || !AlChecker.isActivityValid(activity)) {
            return;
        }
        HtmlFragment.Creator()
                .clazz(GeneralHtmlFragment.class)
                .url(args.optString("url"))
                .title(args.optString("title"))
                .navigation(args.optInt("navigation", 0))
                .start(activity, OperateActivity.class);
    }

    @Override
    public void initView() {
        super.initView();
        // Only once the web view exists, since closing() registers on it.
        if (webView != null) {
            jsInterface = BasicJsInterface.closing(this);
        }
    }
}
