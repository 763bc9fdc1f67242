/*
 * Frame view for the floating window that shows one full-size, center-cropped image and routes its
 * own touches. hiddenEdge records which edge, if any, the window is hidden at. hide and reset
 * change that edge, and refresh then picks the image: the icon while the window is hidden or
 * before a snapshot exists, the snapshot otherwise. Touches handled by this view's listener go to
 * the listener of the current edge, or to the center listener when no edge is hidden. The
 * landscape flag is only stored and followed by a layout request.
 */
package com.mivaria.operate.impl.floater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * <p>
 * Cover of the floating window: the game's snapshot (or the app icon) while the window is
 * hidden at an edge; touches on it go to the listener of its part (center or the edge tab)
 */
public class FloaterCoverView
    extends FrameLayout
{
    /**
     * Values of hiddenEdge; NONE means the window is fully shown.
     */
    public static final int NONE = 0, LEFT = 1, RIGHT = 2, TOP = 3, BOTTOM = 4;

    public final ImageView imageView;
    public Drawable icon;
    public Bitmap snapshot;
    public int hiddenEdge = NONE;
    public boolean landscape = true;
    public OnTouchListener centerTouchListener, leftTouchListener, rightTouchListener,
            topTouchListener, bottomTouchListener;

    public FloaterCoverView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setOnTouchListener(this::dispatchPartTouch);
    }

    public final boolean dispatchPartTouch(View v, MotionEvent event) {
        OnTouchListener l;
        switch (hiddenEdge) {
            case LEFT: l = leftTouchListener; break;
            case RIGHT: l = rightTouchListener; break;
            case TOP: l = topTouchListener; break;
            case BOTTOM: l = bottomTouchListener; break;
            default: l = centerTouchListener; break;
        }
        // When the current part has no listener this returns false, so the touch stays unhandled.
        return l != null && l.onTouch(v, event);
    }

    public void setIcon(Drawable drawable) {
        icon = drawable;
        refresh();
    }

    public void setSnapshot(Bitmap bitmap) {
        snapshot = bitmap;
        refresh();
    }

    public final void refresh() {
        // a hidden window shows the app icon on its tab; otherwise the game's last frame
        if (hiddenEdge != NONE || snapshot == null) {
            // Before any setIcon this sets a null drawable, which leaves the image empty.
            imageView.setImageDrawable(icon);
        } else {
            imageView.setImageBitmap(snapshot);
        }
    }

    public void setCenterTouchListener(OnTouchListener l) { centerTouchListener = l; }

    public void setLeftTouchListener(OnTouchListener l) { leftTouchListener = l; }

    public void setRightTouchListener(OnTouchListener l) { rightTouchListener = l; }

    public void setTopTouchListener(OnTouchListener l) { topTouchListener = l; }

    public void setBottomTouchListener(OnTouchListener l) { bottomTouchListener = l; }

    public void hideToLeft() { hide(LEFT); }

    public void hideToRight() { hide(RIGHT); }

    public void hideToTop() { hide(TOP); }

    public void hideToBottom() { hide(BOTTOM); }

    public void resetLeft() { reset(LEFT); }

    public void resetRight() { reset(RIGHT); }

    public void resetTop() { reset(TOP); }

    public void resetBottom() { reset(BOTTOM); }

    public final void hide(int edge) {
        // Hiding at a new edge replaces the previous edge without a reset.
        hiddenEdge = edge;
        refresh();
    }

    public final void reset(int edge) {
        // Resetting an edge the window is not hidden at does nothing, so resetLeft after
        // hideToRight keeps the right-edge state.
        if (hiddenEdge == edge) {
            hiddenEdge = NONE;
            refresh();
        }
    }

    public void layoutLandscape() {
        landscape = true;
        requestLayout();
    }

    public void layoutPortrait() {
        landscape = false;
        requestLayout();
    }
}
