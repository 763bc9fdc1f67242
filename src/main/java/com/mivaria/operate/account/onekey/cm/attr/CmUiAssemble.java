/*
 * Fills the carrier SDK theme from the app's own layouts. prepare parses the authorization layout
 * into the button, phone text, checkbox and privacy entry holders, and parses the webview layout
 * into the privacy activity holder. createThemeBuilder then copies those parsed values into a
 * GenAuthThemeConfig.Builder. prepare must run first, or the builder gets the holders' unparsed
 * defaults.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.app.Activity;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.mivaria.operate.account.onekey.api.LoginUiModel;

/**
 * 从授权页布局读取样式，组装移动授权页主题
 */
public class CmUiAssemble {
    public final CmLoginBtn loginBtn = new CmLoginBtn();
    public final CmPhoneText phoneText = new CmPhoneText();
    public final CmPrivacyCheckBox privacyCheckBox = new CmPrivacyCheckBox();
    public final CmPrivacyEntry privacyEntry = new CmPrivacyEntry();
    public final CmPrivacyActivity privacyActivity = new CmPrivacyActivity();

    public void prepare(LoginUiModel model) {
        // A single parse of the authorization layout fills all four holders.
        new CmXmlParser().parse(model.getAuthLayoutId(), loginBtn, phoneText, privacyCheckBox, privacyEntry);
        privacyActivity.parseXmlSafely(model.getWebviewLayoutId());
        // The spannable is set after parsing, so it is attached to an entry whose text and style
        // are already filled in.
        privacyEntry.setSpannable(model.getPrivacySpannableHolder());
    }

    public GenAuthThemeConfig.Builder createThemeBuilder(Activity activity, LoginUiModel model) {
        // Returns the builder without building it, so the caller can add more settings before
        // calling build.
        GenAuthThemeConfig.Builder builder = new GenAuthThemeConfig.Builder();
        builder.setNumberText(phoneText.textSize, phoneText.textColor, phoneText.marginTop);
        builder.setLogBtnText(loginBtn.text, loginBtn.textColor, loginBtn.textSize);
        builder.setLogBtnMargin(loginBtn.marginLeft, loginBtn.marginRight);
        builder.setCheckBoxImgPath(privacyCheckBox.imgChecked, privacyCheckBox.imgUnchecked,
                privacyCheckBox.width, privacyCheckBox.height);
        builder.setPrivacyText(privacyEntry.text, privacyEntry.textSize, privacyEntry.textColor, privacyEntry.getApColor());
        // The initial checkbox state comes from the model and not from the parsed layout.
        builder.setPrivacyState(model.isPrivacyChecked());
        builder.setWebTitle(privacyActivity.titleTvSize, privacyActivity.titleTvColor);
        return builder;
    }
}
