/*
 * Builds a banner popup step by step: each setter stores a setting and returns this.
 * show(Activity) puts the content view, plus a button when text was set, in a horizontal
 * LinearLayout inside a PopupWindow on the activity's decor view. The window field is shared by
 * show, setButton, isShowing, hide and close. show closes any earlier window first, so each
 * instance has at most one open. Auto-close is posted on AlContext.mainHandler as the single
 * autoClose runnable, and hide removes it.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

/**
 * A banner over the game (a popup window at the given gravity) with a content view and an
 * optional button; it closes by itself after the duration (0: stays until closed).
 */
public class BannerNotification {

    public View contentView;
    public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    public int animation;
    public long duration;
    public CharSequence buttonText;
    public View.OnClickListener buttonListener;
    public PopupWindow window;
    /**
     * removeCallbacks matches the posted Runnable object, so this one field is both posted in show
     * and removed in hide.
     */
    public final Runnable autoClose = this::close;

    public static BannerNotification builder() {
        return new BannerNotification();
    }

    public BannerNotification setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public BannerNotification setWidth(int width) {
        this.width = width;
        return this;
    }

    public BannerNotification setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public BannerNotification setAnimation(int animation) {
        this.animation = animation;
        return this;
    }

    public BannerNotification setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /** A button at the end of the banner. */
    public BannerNotification setButton(CharSequence text, View.OnClickListener listener) {
        this.buttonText = text;
        this.buttonListener = listener;
        // When a banner already exists, the button is added to its live LinearLayout root at once;
        // otherwise it is only stored, and show adds it.
        if (window != null && window.getContentView() instanceof LinearLayout) {
            addButton((LinearLayout) window.getContentView());
        }
        return this;
    }

    public void show(Activity activity) {
        if (!AlChecker.isActivityValid(activity) || contentView == null) {
            return;
        }
        // Closing first drops the earlier window and its pending auto-close, so a second show
        // replaces the banner instead of stacking a second one.
        close();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // A view can have only one parent, so it is detached from any earlier root before addView,
        // which would otherwise throw.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        // Width 0 with weight 1 gives the content whatever space the button leaves in the row.
        root.addView(contentView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (buttonText != null) {
            addButton(root);
        }
        window = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (animation != 0) {
            window.setAnimationStyle(animation);
        }
        // The banner is placed by gravity with an 8 dp vertical offset; with the default
        // top-centre gravity it sits 8 dp below the top edge.
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, Res.dip2px(8));
        // A duration of zero or less posts no timer, so the banner stays until hide or close is
        // called.
        if (duration > 0) {
            AlContext.mainHandler.postDelayed(autoClose, duration);
        }
    }

    /**
     * Appends the text button at the end of the row, with 8 dp padding at the sides and 4 dp (pad
     * / 2) at top and bottom, wired to the stored listener.
     */
    void addButton(LinearLayout root) {
        TextView button = new TextView(root.getContext());
        button.setText(buttonText);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#FF3A7BD5"));
        int pad = Res.dip2px(8);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setOnClickListener(buttonListener);
        root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    /** Hides the banner; it can be shown again. */
    public void hide() {
        AlContext.mainHandler.removeCallbacks(autoClose);
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    public void dismiss() {
        close();
    }

    /** Closes the banner for good. */
    public void close() {
        hide();
        // Dropping the reference makes isShowing false and stops setButton from adding to the old
        // view.
        window = null;
    }
}
