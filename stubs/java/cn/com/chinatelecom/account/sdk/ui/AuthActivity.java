// Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.sdk): plain, not a sign-in service.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthHandler;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

/**
 * The authorization page, from the app's layout: masked number, logo, privacy text; the login
 * button (and other listed views) go through the app's click listener first.
 */
public class AuthActivity extends Activity {
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtAuth auth = CtAuth.getInstance();
        AuthPageConfig page = auth.getPageConfig();
        AuthViewConfig view = auth.getViewConfig();
        setContentView(page.authLayoutId);
        View phone = findViewById(page.phoneViewId());
        if (phone instanceof TextView) ((TextView) phone).setText(CtAuth.maskedPhone());
        if (view.logoViewId != 0 && view.logoDrawable != 0) {
            View logo = findViewById(view.logoViewId);
            if (logo instanceof ImageView) ((ImageView) logo).setImageResource(view.logoDrawable);
        }
        if (view.privacyTextViewId != 0) {
            View privacy = findViewById(view.privacyTextViewId);
            if (privacy instanceof TextView) ((TextView) privacy).setText(view.privacyText);
        }
        View back = findViewById(page.navReturnId());
        if (back != null) back.setOnClickListener(v -> onBackPressed());
        AuthHandler loginHandler = new AuthHandler() {
            @Override
            public View findViewById(int id) {
                return AuthActivity.this.findViewById(id);
            }

            @Override
            public void continueExecution() {
                answered = true;
                CtAuth.getInstance().onUserAction(true);
            }
        };
        View login = findViewById(page.loginButtonId());
        if (login != null) {
            login.setOnClickListener(v -> {
                if (view.clickListener != null && view.clickViewIds.contains(v.getId())) {
                    view.clickListener.onClick(v, loginHandler);
                } else {
                    loginHandler.continueExecution();
                }
            });
        }
        for (Integer id : view.clickViewIds) {
            if (id == page.loginButtonId()) continue;
            View v = findViewById(id);
            if (v != null && view.clickListener != null) {
                v.setOnClickListener(clicked -> view.clickListener.onClick(clicked, loginHandler));
            }
        }
        auth.onPageIn(this);
    }

    @Override
    public void onBackPressed() {
        if (!answered) {
            answered = true;
            CtAuth.getInstance().onUserAction(false);
        }
        super.onBackPressed();
    }
}
