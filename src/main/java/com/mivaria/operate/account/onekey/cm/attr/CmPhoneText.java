/*
 * Captures the text size and text color of the ct_account_insensitive_phone element from layout
 * XML.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.graphics.Color;

import com.mivaria.operate.support.Res;

final class CmPhoneText extends CmAttr {
    public int textSize, textColor;
    /**
     * Not read from XML: a quarter of the screen height in dp, e.g. 640 >> 2 = 160.
     */
    public final int marginTop = CmAttr.screenHeight >> 2;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_insensitive_phone") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }

    /**
     * Attributes other than these two are ignored.
     */
    @Override
    public void setAttribute(String key, String value, int id) {
        if ("textSize".equals(key)) {
            textSize = parseTextSize(value, 20);
        } else if ("textColor".equals(key)) {
            textColor = parseColor(value, Color.BLACK);
        }
    }
}
