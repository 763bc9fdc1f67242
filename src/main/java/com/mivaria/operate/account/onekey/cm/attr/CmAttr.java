/*
 * Base for typed holders that read styling from compiled layout XML: a parser calls matchesId on
 * each element's id and, on a match, applyAttributes passes every attribute to the subclass's
 * setAttribute. The static helpers turn raw attribute strings into ints or strings. They resolve
 * "@"-prefixed resource ids through Res and fall back to the caller's default whenever parsing or
 * lookup throws.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.mivaria.operate.support.Res;

abstract class CmAttr {
    /**
     * Screen height in dp, computed once when the class loads, so Res must already be usable at
     * that point.
     */
    public static int screenHeight = getScreenHeight();

    /**
     * Receives one attribute: its name, its raw string value and its resource id, which is 0 when
     * the value is not a reference.
     */
    public abstract void setAttribute(String key, String value, int id);

    public abstract boolean matchesId(final int id);

    /**
     * A value like "#FF0000" goes through Color.parseColor, and "@" followed by digits is read as
     * a color resource id. Any exception, including one from a null input, yields def.
     */
    public static int parseColor(final String color, final int def) {
        int i = def;
        try {
            if (color.startsWith("@")) {
                i = Res.resource().getColor(Integer.parseInt(color.replace("@", "")));
            } else {
                i = Color.parseColor(color);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return i;
    }

    /**
     * "12.7dip" gives 12 after truncation, and "@" plus digits resolves a dimension resource and
     * passes it through CmUiSize.c. Any other form, such as "wrap_content", keeps def.
     */
    public static int parseDimen(final String dimen, final int def) {
        int i = def;
        try {
            if (dimen.endsWith("dip")) {
                i = (int) Float.parseFloat(dimen.replace("dip", ""));
            } else if (dimen.startsWith("@")) {
                i = CmUiSize.c(Res.getDimen(Integer.parseInt(dimen.replace("@", ""))));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return i;
    }

    /**
     * Unlike the other helpers, def here is a string resource id, loaded only when parsing fails.
     * Plain text without "@" is returned unchanged.
     */
    public static String parseString(final String text, final int def) {
        String str = text;
        try {
            if (text.startsWith("@")) {
                str = Res.getString(Integer.parseInt(text.replace("@", "")));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            str = Res.getString(def);
        }
        return str;
    }

    /**
     * Same shape as parseDimen but with an "sp" suffix, e.g. "16sp" gives 16.
     */
    public static int parseTextSize(final String textSize, final int def) {
        int v = def;
        try {
            if (textSize.endsWith("sp")) {
                v = (int) Float.parseFloat(textSize.replace("sp", ""));
            } else if (textSize.startsWith("@")) {
                v = CmUiSize.c(Res.getDimen(Integer.parseInt(textSize.replace("@", ""))));
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return v;
    }

    /**
     * Pixels divided by density, e.g. 1920 px at density 3.0 gives 640.
     */
    public static int getScreenHeight() {
        final DisplayMetrics displayMetrics = Res.resource().getDisplayMetrics();
        return (int) (displayMetrics.heightPixels / displayMetrics.density);
    }

    public static String getResourceEntryName2(final int resourceId, final String def) {
        String name = def;
        try {
            name = Res.resource().getResourceEntryName(resourceId);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return name;
    }

    /**
     * getAttributeResourceValue yields the default 0 for attributes that are not resource
     * references.
     */
    public void applyAttributes(final XmlResourceParser parser) {
        for (int i = 0, size = parser.getAttributeCount(); i < size; i++) {
            final String name = parser.getAttributeName(i);
            this.setAttribute(name, parser.getAttributeValue(i), parser.getAttributeResourceValue(i, 0));
        }
    }
}
