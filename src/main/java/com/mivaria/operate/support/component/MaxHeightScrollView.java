/*
 * Caps its height at maxHeight by rewriting the height measure spec before the normal ScrollView
 * measuring runs. setMaxHeightIntValue changes the cap and requests a new layout.
 */
package com.mivaria.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view no higher than its maximum height (in pixels; 0 = no limit).
 */
public class MaxHeightScrollView extends ScrollView {
    public int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeightIntValue(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            // UNSPECIFIED offers no size, so the cap alone limits. Otherwise the smaller value
            // wins: offered 800 px with a cap of 500 gives AT_MOST 500; offered 300 gives AT_MOST
            // 300. EXACTLY also becomes AT_MOST, so the view may end up shorter than offered.
            int limit = mode == View.MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
