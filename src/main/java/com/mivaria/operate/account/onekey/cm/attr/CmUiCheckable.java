/*
 * Reads a state-list XML resource to find the entry names of the drawables for the unchecked and
 * checked states.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import com.mivaria.operate.support.Res;

import org.xmlpull.v1.XmlPullParser;

class CmUiCheckable {
    public String uncheckedDrawable, checkedDrawable;

    /**
     * Each start tag's state_checked value picks the slot: "false" fills uncheckedDrawable, "true"
     * fills checkedDrawable, and tags without the attribute are skipped. A later matching tag
     * overwrites an earlier one, and a slot with no matching tag stays null. If anything throws,
     * both slots are reset to the defaults, discarding names already found.
     */
    public void loadDrawables(int selector, String uncheckedDef, String checkedDef) {
        try {
            XmlResourceParser parser = Res.resource().getXml(selector);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String attr = readCheckedState(parser);
                    if ("false".equals(attr)) {
                        uncheckedDrawable = readDrawable(parser, uncheckedDef);
                    } else if ("true".equals(attr)) {
                        checkedDrawable = readDrawable(parser, checkedDef);
                    }
                }
                parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            uncheckedDrawable = uncheckedDef;
            checkedDrawable = checkedDef;
        }
    }

    /**
     * Returns "" when the attribute is absent, so the caller's equals checks simply fail.
     */
    public final String readCheckedState(final XmlResourceParser parser) {
        for (int i = 0, length = parser.getAttributeCount(); i < length; i++) {
            final String name = parser.getAttributeName(i);
            if ("state_checked".equals(name)) {
                return parser.getAttributeValue(i);
            }
        }
        return "";
    }

    /**
     * Returns def when there is no drawable attribute, or when its resource id (0 if not a
     * reference) has no entry name.
     */
    public final String readDrawable(final XmlResourceParser parser, final String def) {
        for (int i = 0, size = parser.getAttributeCount(); i < size; i++) {
            final String name = parser.getAttributeName(i);
            if ("drawable".equals(name)) {
                return CmAttr.getResourceEntryName2(parser.getAttributeResourceValue(i, 0), def);
            }
        }
        return def;
    }
}
