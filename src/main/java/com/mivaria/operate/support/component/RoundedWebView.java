/*
 * Clips everything the WebView draws to a rounded rectangle with a cornerRadius of that many
 * pixels, reusing one Path per draw. A radius of 0 or less draws unclipped.
 */
package com.mivaria.operate.support.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view clipped to rounded corners.
 */
public class RoundedWebView extends WebView {
    public float cornerRadius;
    private final Path clip = new Path();

    public RoundedWebView(Context context) {
        super(context);
    }

    public RoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0) {
            clip.reset();
            // The canvas here is shifted by the scroll offset, so the rectangle starts at
            // getScrollX/getScrollY. This keeps the rounded clip over the visible area rather than
            // the top of the page.
            clip.addRoundRect(new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight()),
                    cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
