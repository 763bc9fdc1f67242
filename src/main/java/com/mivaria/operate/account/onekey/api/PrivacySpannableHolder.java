/*
 * Holds the privacy-agreement text for the login page: an overall title or color and an ordered
 * list of items. Plain Content is a name with a color, Privacy adds a URL, and OperatorPrivacy
 * computes its name and URL from MNC.current() on each call. The resource-id constructors resolve
 * strings and colors through Res immediately, while the String constructors keep their values as
 * given. getOperatorPrivacyError checks that a non-empty list includes the carrier's own
 * agreement.
 */
package com.mivaria.operate.account.onekey.api;

import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.Res;

/**
 * 主要功能
 * 配置隐私的详细内容
 */
public class PrivacySpannableHolder {

    public String title;//协议整体的title
    public int color;//协议整体的颜色
    public Content[] contents;

    /**
     * A null varargs array leaves contents as an empty array, so neither constructor leaves
     * contents null; this form leaves color at 0.
     */
    public PrivacySpannableHolder(String title, Content... contents) {
        this.title = title;
        this.contents = new Content[]{};
        if (contents != null) {
            this.contents = contents;
        }
    }

    /**
     * This form leaves title null.
     */
    public PrivacySpannableHolder(int color, Content... contents) {
        this.contents = new Content[]{};
        this.color = color;
        if (contents != null) {
            this.contents = contents;
        }
    }

    public String getTitle() {
        return title;
    }

    public Content[] getContents() {
        return contents;
    }

    public int getColor() {
        return color;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    // region Nested type: PrivacySpannableHolder.Content
    public static class Content {

        public final int color;
        public final String name;

        /**
         * Resolves the name and color resource ids right away; a color id of 0 yields color 0
         * without a lookup.
         */
        public Content(int name, int color) {
            this.name = getFormattedString(name, new Object[0]);
            this.color = resolveColorArg(color);
        }

        /**
         * Unlike the id form, color is stored as an already-resolved color value.
         */
        public Content(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        public String getName() {
            return name;
        }
    }
    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    // region Nested type: PrivacySpannableHolder.Privacy
    public static class Privacy extends Content {

        public final String url;

        public Privacy(int name, int color, int url) {
            super(name, color);
            this.url = getFormattedString(url, new Object[0]);
        }

        public Privacy(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Privacy{" +
                    "name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
    // endregion

    // region Nested type: PrivacySpannableHolder.OperatorPrivacy
    public static class OperatorPrivacy extends Privacy {
        public OperatorPrivacy(int color) {
            // Name and URL are left empty because the getters below compute them. The color id is
            // resolved here, before it reaches the String constructor, which stores it unchanged.
            super("", resolveColorArg(color), "");
        }

        @Override
        public String getName() {
            // Fills a format string with the carrier's display name, so the text follows
            // MNC.current() at the time of the call.
            return getFormattedString(Res.string("ct_account_fmt_link_privacy_span"),
                    new Object[]{getFormattedString(MNC.current().displayName(), new Object[0])});
        }

        @Override
        public String getUrl() {
            return getFormattedString(MNC.current().privacyProtocol(), new Object[0]);
        }
    }
    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getString(int resId, Object... formatArgs) {
        return Res.getString(resId, formatArgs);
    }

    public static String getFormattedString(int content, Object[] formatArgs) {
        return getString(content, formatArgs);
    }

    public static int resolveColor(int resId) {
        // Id 0 short-circuits to color 0; for example, new Content(nameId, 0) gets color 0 without
        // touching resources.
        return (resId== 0) ? 0 : Res.getColor(resId);
    }

    public static int resolveColorArg(int resId) {
        return resolveColor(resId);
    }

    public final int getOperatorPrivacyError() {
        // An empty list counts as no error and returns 0. Otherwise 0 means an OperatorPrivacy was
        // found, and a non-zero string id names the error to show.
        if (contents.length == 0) return 0;
        for (Content content : contents) {
            if (content instanceof OperatorPrivacy) {
                return 0;
            }
        }
        return Res.string("thee_login_error_no_operator_privacy");
    }
}
