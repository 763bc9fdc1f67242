/*
 * Wraps a navigation bar view and routes clicks on its back and close children to one BackAction.
 * The clicked view is passed along so the action can tell them apart, as HtmlFragment does by id.
 */
package com.mivaria.operate.support.app;

import android.view.View;

import com.mivaria.operate.support.Res;

/**
 * A navigation bar view: its back view (thee_nav_return) and close view (thee_nav_close) call the
 * back action.
 */
public class Navigation {
    public final View view;

    public Navigation(View view) {
        this.view = view;
    }

    public Navigation backAction(final BackAction action) {
        // Both views share this one listener and its click timer. A back click followed by a close
        // click within 500 ms lets only the first through.
        View.OnClickListener listener = new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                action.onBack(v);
            }
        };
        View back = view.findViewById(Res.id("thee_nav_return"));
        if (back != null) back.setOnClickListener(listener);
        View close = view.findViewById(Res.id("thee_nav_close"));
        if (close != null) close.setOnClickListener(listener);
        return this;
    }

    public interface BackAction {
        void onBack(View view);
    }
}
