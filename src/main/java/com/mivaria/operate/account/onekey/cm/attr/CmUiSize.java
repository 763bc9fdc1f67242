/*
 * Converts pixels to dp, rounding half up: 101 px at density 3 gives 34.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import com.mivaria.operate.support.Res;

/**
 * 像素换算为 dp
 */
public class CmUiSize {
    public static int c(int px) {
        float density = Res.resource().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
