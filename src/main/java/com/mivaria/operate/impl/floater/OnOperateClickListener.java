package com.mivaria.operate.impl.floater;

/**
 * <p>
 * Clicks on the floating window's operate bar
 */
public interface OnOperateClickListener {
    /**
     * Implemented by the window's owner for the operate bar's buttons and for resizes.
     */
    void onFullScreenClick();

    void onCloseClick();

    void onResized();
}
