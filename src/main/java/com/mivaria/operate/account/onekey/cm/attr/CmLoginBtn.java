/*
 * Holds the margins, label text, text size and text color of the element whose id is
 * ct_account_login_text, filled from layout XML through setAttribute.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.graphics.Color;

import com.mivaria.operate.support.Res;

final class CmLoginBtn extends CmAttr {
    public int marginLeft, marginRight;
    public String text;
    public int textSize, textColor;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_login_text") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textColor=" + textColor +
                '}';
    }

    /**
     * Unlisted attribute names are ignored, and each field keeps its Java default (0 or null)
     * until its attribute is seen. The numeric and color defaults below apply only when a value is
     * present but cannot be parsed.
     */
    @Override
    public void setAttribute(String key, String value, int id) {
        if ("layout_marginLeft".equals(key)) {
            marginLeft = parseDimen(value, 10);
        } else if ("layout_marginRight".equals(key)) {
            marginRight = parseDimen(value, 10);
        } else if ("text".equals(key)) {
            text = parseString(value, Res.string("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(key)) {
            textSize = parseTextSize(value, 16);
        } else if ("textColor".equals(key)) {
            textColor = parseColor(value, Color.WHITE);
        }
    }
}
