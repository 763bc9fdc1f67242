// Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): plain, not a sign-in service.
package com.cmic.gen.sdk.view;

/** Look of the authorization page, as the app assembles it. */
public class GenAuthThemeConfig {
    public int numberSize, numberColor, numberOffsetY;
    public String logBtnText;
    public int logBtnTextColor, logBtnTextSize, logBtnMarginLeft, logBtnMarginRight;
    public String checkedImg, uncheckedImg;
    public int checkBoxWidth, checkBoxHeight;
    public String privacyText;
    public int privacyTextSize, privacyTextColor, privacyLinkColor;
    public boolean privacyState;
    public int webTitleSize, webTitleColor;

    public static class Builder {
        private final GenAuthThemeConfig c = new GenAuthThemeConfig();

        public Builder setNumberText(int size, int color, int offsetY) {
            c.numberSize = size;
            c.numberColor = color;
            c.numberOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtnText(String text, int color, int size) {
            c.logBtnText = text;
            c.logBtnTextColor = color;
            c.logBtnTextSize = size;
            return this;
        }

        public Builder setLogBtnMargin(int left, int right) {
            c.logBtnMarginLeft = left;
            c.logBtnMarginRight = right;
            return this;
        }

        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) {
            c.checkedImg = checked;
            c.uncheckedImg = unchecked;
            c.checkBoxWidth = width;
            c.checkBoxHeight = height;
            return this;
        }

        public Builder setPrivacyText(String text, int size, int color, int linkColor) {
            c.privacyText = text;
            c.privacyTextSize = size;
            c.privacyTextColor = color;
            c.privacyLinkColor = linkColor;
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            c.privacyState = checked;
            return this;
        }

        public Builder setWebTitle(int size, int color) {
            c.webTitleSize = size;
            c.webTitleColor = color;
            return this;
        }

        public GenAuthThemeConfig build() {
            return c;
        }
    }
}
