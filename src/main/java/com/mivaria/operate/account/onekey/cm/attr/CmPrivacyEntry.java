/*
 * Holds the style of the ct_auth_privacy_text element and builds its display text from a
 * PrivacySpannableHolder. setAttribute supplies text size, text color and a tag color from XML.
 * setSpannable then fills in the text, the operator and app link colors and the list of privacy
 * links, which the getters read afterward.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CmPrivacyEntry extends CmAttr {
    /**
     * A color resource id, not a color value, used only as a marker for "no color set".
     */
    public static final int transparentColor = android.R.color.transparent;
    public String text;
    public int textSize, textColor;
    public int opColor = transparentColor, tagColor, apColor = transparentColor;
    public final List<PrivacySpannableHolder.Privacy> privacyPairs = new ArrayList<>();

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_auth_privacy_text") == id;
    }

    /**
     * Falls back to the tag color read from XML while no Privacy content has set one; getOpColor
     * does the same for operator content.
     */
    public int getApColor() {
        return apColor == transparentColor ? tagColor : apColor;
    }

    public int getOpColor() {
        return opColor == transparentColor ? tagColor : opColor;
    }

    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }

    @Override
    public void setAttribute(String key, String value, int id) {
        if ("textColor".equals(key)) {
            textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(key)) {
            textSize = parseTextSize(value, 12);
        } else if ("tag".equals(key)) {
            tagColor = parseColor(value, 0xFF0090FF);
        }
    }

    /**
     * Bounds-checked: a negative or too-large index, e.g. 2 on a two-entry list, returns ""
     * instead of throwing. getPairLink does the same.
     */
    public String getPairName(int index) {
        return index > -1 && index < privacyPairs.size() ? privacyPairs.get(index).getUrl() : "";
    }

    public String getPairLink(int index) {
        return index > -1 && index < privacyPairs.size() ? privacyPairs.get(index).getName() : "";
    }

    /**
     * Content entry i becomes format argument i: operator content gets a fixed "$$"-wrapped marker
     * and the others their name. When several contents share a type, the last one's color wins.
     * privacyPairs is never cleared, so a second call appends the entries again.
     */
    public void setSpannable(PrivacySpannableHolder holder) {
        PrivacySpannableHolder.Content[] contents = holder.getContents();
        String[] params = new String[contents.length];
        for (int i = 0; i < contents.length; i++) {
            PrivacySpannableHolder.Content content = contents[i];
            if (content instanceof PrivacySpannableHolder.OperatorPrivacy) {
                params[i] = "$$\u8fd0\u8425\u5546\u6761\u6b3e$$";
            } else {
                params[i] = content.getName();
            }
            if (content instanceof PrivacySpannableHolder.OperatorPrivacy) {
                opColor = content.getColor();
            } else if (content instanceof PrivacySpannableHolder.Privacy) {
                apColor = content.getColor();
                privacyPairs.add((PrivacySpannableHolder.Privacy) content);
            }
        }
        // With a title, the title is the format pattern, e.g. "%s and %s" with two contents.
        // Otherwise the string resource given by holder.getColor() is formatted with the same
        // arguments.
        if (holder.getTitle() != null) {
            text = String.format(holder.getTitle(), params);
        } else {
            text = Res.getString(holder.getColor(), params);
        }
    }
}
