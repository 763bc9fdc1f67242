package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;

/**
 * A page with a navigation bar and a web view (the first AlWebView of its layout, by default
 * thee_ope_support_fragment_html), started in an
 * {@link AbsActivity} by its {@link Creator}. Navigation 0 shows the bar with the title, 1 the bar
 * alone, 2 no bar. Back goes back in the page's history, else closes.
 */
public class HtmlFragment extends AbsFragment {
    public static final String KEY_TITLE = "html_title";
    public static final String KEY_URL = "html_url";
    public static final String KEY_NAVIGATION = "html_navigation";

    public AlWebView webView;

    /**
     * A static factory named like the class it returns.
     */
    public static Creator Creator() {
        return new Creator();
    }

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_support_fragment_html");
    }

    @Override
    public void initView() {
        // With no arguments, every key reads as missing: navigation 0, no title, no url.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A missing key reads as 0, which shows the bar with the title.
        int navigation = args.getInt(KEY_NAVIGATION);
        View bar = findView(Res.id("thee_navigation_bar"));
        if (bar != null) {
            // Navigation 2 hides the bar. Both 0 and 1 show it.
            bar.setVisibility(navigation == 2 ? View.GONE : View.VISIBLE);
            View title = bar.findViewById(Res.id("thee_nav_title"));
            // Navigation 1 keeps the bar but clears the title.
            if (title instanceof TextView) {
                ((TextView) title).setText(navigation == 0 ? args.getString(KEY_TITLE) : "");
            }
            new Navigation(bar).backAction(new Navigation.BackAction() {
                @Override
                public void onBack(View view) {
                    // The close view always closes. The back view first steps back in the page
                    // history and closes only when there is nothing to go back to.
                    if (view.getId() == Res.id("thee_nav_close") || !onBackPressed()) {
                        close();
                    }
                }
            });
        }
        // With layout 0, rootView is null and no web view is found, so no page loads.
        webView = HtmlDialog.findWebView(rootView);
        String url = args.getString(KEY_URL);
        // Without a url, the web view stays empty.
        if (webView != null && url != null) {
            webView.loadUrl(NetworkContext.recovery().lookup(url));
        }
    }

    public View findView(int id) {
        // This is null before the view exists, or when the layout is 0.
        return rootView == null ? null : rootView.findViewById(id);
    }

    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public boolean isFullScreen() {
        return false;
    }

    /** Goes back in the page's history; false when there is nothing to go back to. */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Called when the host activity finishes. */
    public void onActivityFinish() {
    }

    /**
     * Closing finishes the whole host activity, not just this fragment.
     */
    public void close() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Starts a host activity showing an {@link HtmlFragment} class with a title, a url and a
     * navigation style.
     */
    public static class Creator {
        /**
         * Defaults to HtmlFragment itself when clazz is not called.
         */
        public Class<? extends HtmlFragment> clazz = HtmlFragment.class;
        public final Bundle args = new Bundle();

        public Creator clazz(Class<? extends HtmlFragment> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Creator title(String title) {
            args.putString(KEY_TITLE, title);
            return this;
        }

        public Creator url(String url) {
            args.putString(KEY_URL, url);
            return this;
        }

        public Creator navigation(int navigation) {
            args.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        /**
         * The host receives the fragment class name and the arguments under AbsActivity's keys.
         */
        public void start(Activity activity, Class<? extends Activity> host) {
            Intent intent = new Intent(activity, host);
            intent.putExtra(AbsActivity.KEY_FRAGMENT, clazz.getName());
            intent.putExtra(AbsActivity.KEY_ARGS, args);
            activity.startActivity(intent);
            // It must follow startActivity, because overridePendingTransition applies to the
            // transition just started.
            IntentLauncher.onStart(activity);
        }
    }
}
