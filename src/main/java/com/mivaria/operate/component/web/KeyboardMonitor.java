package com.mivaria.operate.component.web;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Watches a window for the soft keyboard: when the visible part of the window shrinks by more
 * than a quarter, the keyboard is up, and its height is told to the attached listener.
 */
public class KeyboardMonitor implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnChangedListener {
        void onKeyboardChanged(boolean keyboardVisible, int keyboardHeight);
    }

    /**
     * The window's decor view; its height and visible frame decide the keyboard state.
     */
    public final View rootView;
    public OnChangedListener listener;
    public int keyboardHeight;
    public boolean keyboardVisible;

    /** @param knownHeight the keyboard height seen last time (0: unknown) */
    public KeyboardMonitor(Window window, int knownHeight) {
        rootView = window.getDecorView();
        keyboardHeight = knownHeight;
    }

    /**
     * The starting visibility is known here; the height is still unknown (0).
     */
    public KeyboardMonitor(Window window, boolean keyboardVisible) {
        this(window, 0);
        this.keyboardVisible = keyboardVisible;
    }

    public void attach(OnChangedListener listener) {
        this.listener = listener;
        // Stays registered on the view tree until release() is called.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public void release() {
        listener = null;
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = rootView.getHeight();
        // The part of the root below the visible frame. Root 2000 with visible bottom 1200 covers
        // 800, which is over 500, so the keyboard is up at 800. A bottom of 1900 covers 100, which
        // is below the threshold.
        int covered = rootHeight - visible.bottom;
        // Before layout the root height is 0, and the keyboard never counts as up.
        boolean nowVisible = rootHeight > 0 && covered > rootHeight / 4;
        // Reports only changes: a show or hide, or a new height while it is up. Repeated layouts
        // stay silent.
        if (nowVisible != keyboardVisible || (nowVisible && covered != keyboardHeight)) {
            keyboardVisible = nowVisible;
            if (nowVisible) {
                // The last height is kept after a hide for getKeyboardHeight(), while the listener
                // is told 0.
                keyboardHeight = covered;
            }
            if (listener != null) {
                listener.onKeyboardChanged(nowVisible, nowVisible ? covered : 0);
            }
        }
    }
}
