package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets through one click per interval: clicks coming quicker than that
 * after the last one let through are dropped.
 */
public abstract class OnPreventMultipleClickListener implements View.OnClickListener {
    public static final long INTERVAL_MS = 500;
    /**
     * It stays 0 until the first click gets through, so the first click always passes.
     */
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is unaffected by wall-clock changes. For example, clicks at 1000, 1300
        // and 1600 ms: the second is dropped, and the third passes because 1600 - 1000 = 600 is at
        // least 500.
        if (lastClickTime != 0 && now - lastClickTime < INTERVAL_MS) {
            return;
        }
        // Only clicks that get through move the window. Dropped clicks do not extend it.
        lastClickTime = now;
        OnPreventMultipleClick(v);
    }

    public abstract void OnPreventMultipleClick(View v);
}
