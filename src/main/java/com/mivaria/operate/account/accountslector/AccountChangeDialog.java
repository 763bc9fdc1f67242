/*
 * Variant of the account selector with its own layout that can be cancelled, places its bubble
 * further out and wires a close button instead of reporting page events.
 */
package com.mivaria.operate.account.accountslector;

import android.app.Activity;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;

/**
 * 已登录时切换游戏子账号的对话框，可关闭
 */
public class AccountChangeDialog extends AccountSelectorDialog {

    public AccountChangeDialog(Activity context, String mToken, PlatformUserInfoEntity userInfo,
                               AccountsModel accounts, AlListener<Void> listener) {
        super(context, "thee_ope_account_change_dialog", mToken, userInfo, accounts, listener);
        // Overrides the non-cancelable setting the parent builder applies.
        setCancelable(true);
    }

    @Override
    public int getBubbleOffset() {
        return Res.dip2px(48);
    }

    @Override
    public void initLayout() {
        // Replaces the parent's initLayout, so this dialog reports no page events.
        findViewById(Res.id("thee_ope_account_selector_iv_close")).setOnClickListener(v -> dismiss());
    }
}
