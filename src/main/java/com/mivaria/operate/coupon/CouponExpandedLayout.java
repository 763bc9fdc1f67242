/*
 * A FrameLayout that caps its measured height at maxHeight once setMaxHeight has set it; while
 * maxHeight is 0 it measures like a plain FrameLayout.
 */
package com.mivaria.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that grows with its coupons up to a maximum height.
 */
public class CouponExpandedLayout extends FrameLayout {
    public int maxHeight;

    public CouponExpandedLayout(Context context) {
        super(context);
    }

    public CouponExpandedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param dimenRes dimension resource of the maximum height
     */
    public void setMaxHeight(int dimenRes) {
        maxHeight = getResources().getDimensionPixelSize(dimenRes);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            // An unbounded height, or a bound above the cap, becomes AT_MOST maxHeight, so the
            // frame can be shorter but never taller. With a cap of 600, EXACTLY 900 becomes
            // AT_MOST 600, while EXACTLY 400 is left as it is.
            if (mode == View.MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
