package com.mivaria.operate.extension;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test shadow: under Robolectric's paused clock a Scroller never ends, so the ball's snap
 * animation (which re-posts itself each frame) would keep the main looper busy for ever. Here a
 * scroll jumps to its end on the first frame.
 */
@Implements(Scroller.class)
public class ShadowInstantScroller {
    @RealObject
    private Scroller real;

    /**
     * On the first frame it aborts, which puts the scroller at its final position, and returns
     * true so the caller applies that offset. Every later call returns false.
     */
    @Implementation
    protected boolean computeScrollOffset() {
        if (real.isFinished()) {
            return false;
        }
        real.abortAnimation();
        return true;
    }
}
