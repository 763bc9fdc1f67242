package com.mivaria.operate.extension.fab;

import android.content.Context;

/**
 * The ball view as its touch processor and scroller see it: size, screen, offsets, moves and the
 * view's message queue.
 */
interface EventSource {
    Context getContext();

    int getSize();

    int getScreenWidth();

    int getScreenHeight();

    int getOffsetX();

    int getOffsetY();

    void moveBy(int dx, int dy);

    void setAlphaLevel(int level);

    void onDragStateChanged(Context context, boolean isDragging);

    void dismiss();

    void notifyTap();

    /**
     * Scheduling goes through the view's queue, so pending moves and fades can be cancelled with
     * removeCallbacks.
     */
    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    boolean removeCallbacks(Runnable action);
}
