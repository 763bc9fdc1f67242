/*
 * Dialog listing a user's game sub-accounts: each row shows nick, account name and a last-login
 * marker, and its checkbox sets or clears the default account through LoginPresenter. It fills in
 * the base class's hooks for bubble offset, layout setup and item binding, and subclasses change
 * the layout name through the package-private constructor.
 */
package com.mivaria.operate.account.accountslector;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * 登录后的游戏子账号选择对话框
 */
public class AccountSelectorDialog extends BaseAccountsSelectorDialog {

    public AccountSelectorDialog(Activity context, String mToken, PlatformUserInfoEntity userInfo,
                                 AccountsModel accounts, AlListener<Void> listener) {
        // The public constructor fixes the default layout name; AccountChangeDialog passes its own
        // through the other constructor.
        this(context, "thee_ope_account_selector_dialog", mToken, userInfo, accounts, listener);
    }

    AccountSelectorDialog(Activity context, String layout, String mToken, PlatformUserInfoEntity userInfo,
                          AccountsModel accounts, AlListener<Void> listener) {
        // Built non-cancelable, so back or an outside tap does not dismiss it; the width comes
        // from a dimension resource.
        super(context, new AbsDialog.Builder().cancelable(false)
                        .layout(Res.layout(layout)).width(Res.dimen("thee_dialog_width_medium")),
                mToken, userInfo, accounts, listener);
    }

    @Override
    public int getBubbleOffset() {
        return Res.dip2px(12);
    }

    @Override
    public void initLayout() {
        reportPageEvents();
    }

    @Override
    public void bindItemView(LinearLayout llList, View itemView, AccountsModel.AccountEntity entity) {
        ((TextView) itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_nick")))
                .setText(entity.getNick());
        ((TextView) itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_account")))
                .setText(entity.getAccount());
        itemView.findViewById(Res.id("thee_ope_account_selector_item_tv_last"))
                .setVisibility(entity.isLastLogin() ? View.VISIBLE : View.GONE);
        final CheckBox cbDefault = (CheckBox) itemView.findViewById(Res.id("thee_ope_account_selector_item_cb_default"));
        cbDefault.setChecked(entity.isDefault());
        cbDefault.setOnClickListener(v -> {
            // 设为默认或取消默认，失败时恢复勾选状态
            final boolean isCancel = entity.isDefault();
            // loginScene, accounts and refreshList come from the base class; the request carries
            // the account id and whether this is a cancel.
            LoginPresenter.getInstance().requestVerifyCode(loginScene, entity.getId(), isCancel, result -> {
                // Success needs a successful request, a JSON body and code 0 in it; a missing code
                // counts as -1 and fails.
                if (result.success() && result.data().json() != null && result.data().json().optInt("code", -1) == 0) {
                    // Only one default is kept: every entry is cleared first, then this one is set
                    // unless the click was a cancel.
                    for (AccountsModel.AccountEntity other : accounts) {
                        other.setDefault(false);
                    }
                    entity.setDefault(!isCancel);
                    refreshList(true);
                    ActivityExt.toast(isCancel ? Res.string("thee_ope_account_selector_default_cancel_success")
                            : Res.string("thee_ope_account_selector_default_set_success"));
                } else {
                    // The click has already flipped the box, so setting it to isCancel restores
                    // the state before the click: a default stays checked, a non-default
                    // unchecked.
                    cbDefault.setChecked(isCancel);
                    // Shows the server's message when a JSON body came back, otherwise the
                    // request's own message.
                    ActivityExt.toast(result.success() && result.data().json() != null
                            ? result.data().json().optString("message") : result.message());
                }
            });
        });
    }
}
