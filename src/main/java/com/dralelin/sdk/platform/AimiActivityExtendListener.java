package com.dralelin.sdk.platform;

import android.view.MotionEvent;

/**
 * An activity listener that also receives the activity's touch events.
 */
public interface AimiActivityExtendListener extends AimiIActivityListener {
    /**
     * Gets the activity's touch events on top of the lifecycle callbacks.
     */
    void dispatchTouchEvent(MotionEvent motionEvent);
}
