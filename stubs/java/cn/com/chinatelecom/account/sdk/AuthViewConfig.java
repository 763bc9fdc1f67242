// Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.sdk): plain, not a sign-in service.
package cn.com.chinatelecom.account.sdk;

import java.util.ArrayList;
import java.util.List;

/** Logo, privacy text and click interception on the authorization page. */
public class AuthViewConfig {
    public int logoViewId, logoDrawable, logoWidth, logoHeight, logoOffsetY;
    public boolean logoHidden;
    public int privacyTextViewId;
    public CharSequence privacyText;
    public int webviewNavLayoutId, webviewTitleId;
    public List<Integer> clickViewIds = new ArrayList<>();
    public CustomViewListener clickListener;

    public static class Builder {
        private final AuthViewConfig c = new AuthViewConfig();

        public void setLogoView(int id, int drawable, int width, int height, boolean hidden, int offsetY) {
            c.logoViewId = id;
            c.logoDrawable = drawable;
            c.logoWidth = width;
            c.logoHeight = height;
            c.logoHidden = hidden;
            c.logoOffsetY = offsetY;
        }

        public void setPrivacyTextView(int id, CharSequence text) {
            c.privacyTextViewId = id;
            c.privacyText = text;
        }

        public void setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            c.webviewNavLayoutId = navLayoutId;
            c.webviewTitleId = titleId;
        }

        public void setViewClickListener(List<Integer> ids, CustomViewListener listener) {
            c.clickViewIds = ids;
            c.clickListener = listener;
        }

        public AuthViewConfig build() {
            return c;
        }
    }
}
