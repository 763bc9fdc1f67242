package com.mivaria.operate.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * Opens the target of an &lt;a&gt; label tapped in an AlignTextView: a web address opens as a
 * page of the SDK (OperateActivity), "customonclick:" marks a web address too, any other scheme
 * goes to the app that handles it.
 */
public class ALabelSupport {

    public static final String CUSTOM_PREFIX = "customonclick:";

    public static void handleLabelClick(Activity activity, String href) {
        // Empty hrefs and an activity that fails isActivityValid are ignored.
        if (TextUtils.isEmpty(href) || !AlChecker.isActivityValid(activity)) {
            return;
        }
        // The "customonclick:" prefix is stripped first, so "customonclick:" followed by an https
        // address opens that address as an SDK page.
        String url = href.startsWith(CUSTOM_PREFIX) ? href.substring(CUSTOM_PREFIX.length()) : href;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .url(url)
                    .navigation(1)
                    .start(activity, OperateActivity.class);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When no app handles the scheme, nothing opens and only a log line is written.
        if (AlChecker.isIntentSupported(intent)) {
            activity.startActivity(intent);
        } else {
            AlLog.e("no app for label: %s", url);
        }
    }

    /**
     * handleLabel, handleLink and handleClick all just call handleLabelClick.
     */
    public static void handleLabel(Activity activity, String href) {
        handleLabelClick(activity, href);
    }

    public static void handleLink(Activity activity, String href) {
        handleLabelClick(activity, href);
    }

    public static void handleClick(Activity activity, String href) {
        handleLabelClick(activity, href);
    }
}
