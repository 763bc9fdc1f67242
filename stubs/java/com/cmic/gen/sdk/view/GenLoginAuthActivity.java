// Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): plain, not a sign-in service.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

/**
 * The authorization page: shows the masked number, the privacy box and the login button; login
 * needs the box ticked. Back cancels.
 */
public class GenLoginAuthActivity extends Activity {
    public TextView numberView;
    public CheckBox privacyBox;
    public Button loginButton;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GenAuthnHelper helper = GenAuthnHelper.getInstance(this);
        GenAuthThemeConfig config = helper.getAuthThemeConfig();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        numberView = new TextView(this);
        numberView.setText(GenAuthnHelper.maskedPhone());
        if (config.numberSize > 0) numberView.setTextSize(config.numberSize);
        privacyBox = new CheckBox(this);
        privacyBox.setChecked(config.privacyState);
        privacyBox.setText(config.privacyText == null ? "" : config.privacyText);
        loginButton = new Button(this);
        loginButton.setText(TextUtils.isEmpty(config.logBtnText) ? "本机号码一键登录" : config.logBtnText);
        loginButton.setOnClickListener(this::onLoginClick);
        root.addView(numberView);
        root.addView(loginButton);
        root.addView(privacyBox);
        setContentView(root);
        helper.onPageIn(this);
    }

    private void onLoginClick(View v) {
        if (!privacyBox.isChecked()) {
            Toast.makeText(this, "请先勾选同意协议", Toast.LENGTH_SHORT).show();
            return;
        }
        answered = true;
        GenAuthnHelper.getInstance(this).onUserAction(true);
    }

    @Override
    public void onBackPressed() {
        if (!answered) {
            answered = true;
            GenAuthnHelper.getInstance(this).onUserAction(false);
        }
        super.onBackPressed();
    }
}
