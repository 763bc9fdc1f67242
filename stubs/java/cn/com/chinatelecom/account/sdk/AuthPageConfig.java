// Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.sdk): plain, not a sign-in service.
package cn.com.chinatelecom.account.sdk;

/** Layouts, view ids and transitions of the authorization page (given by the app). */
public class AuthPageConfig {
    public int authLayoutId;
    public int[] authViewIds = new int[9];
    public int privacyDialogLayoutId;
    public int[] privacyDialogViewIds = new int[3];
    public int webviewLayoutId;
    public int[] webviewViewIds = new int[3];
    public int startEnterAnim, startExitAnim, finishEnterAnim, finishExitAnim;

    /** Id of the masked number view, the login button and the privacy box on the auth layout. */
    public int phoneViewId() {
        return authViewIds[1];
    }

    public int loginButtonId() {
        return authViewIds[3];
    }

    public int privacyCheckBoxId() {
        return authViewIds[7];
    }

    public int navReturnId() {
        return authViewIds[0];
    }

    public static class Builder {
        private final AuthPageConfig c = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int id) {
            c.authLayoutId = id;
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginBtn, int loading,
                                              int loginText, int otherWay, int privacyCheckBox, int privacyText) {
            c.authViewIds = new int[]{navReturn, phone, brand, loginBtn, loading, loginText, otherWay, privacyCheckBox, privacyText};
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int id) {
            c.privacyDialogLayoutId = id;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            c.privacyDialogViewIds = new int[]{privacy, cancel, confirm};
            return this;
        }

        public Builder setWebviewActivityLayoutId(int id) {
            c.webviewLayoutId = id;
            return this;
        }

        public Builder setWebviewActivityViewIds(int back, int progress, int webview) {
            c.webviewViewIds = new int[]{back, progress, webview};
            return this;
        }

        public Builder setStartActivityTransition(int enter, int exit) {
            c.startEnterAnim = enter;
            c.startExitAnim = exit;
            return this;
        }

        public Builder setFinishActivityTransition(int enter, int exit) {
            c.finishEnterAnim = enter;
            c.finishExitAnim = exit;
            return this;
        }

        public AuthPageConfig build() {
            return c;
        }
    }
}
