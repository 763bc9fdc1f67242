/*
 * Shows the signed-in user's nickname and lets them pick a stored account, add one up to a limit
 * of 10, or open a help tip. Each of these actions sends a report event and then hands off to the
 * shared LoginPresenter. The dialog can be closed from elsewhere by a broadcast whose action is
 * unique to this game and process: show registers the receiver and dismiss unregisters it.
 * reorderAccounts moves the chosen account to the top, marks it default and rebuilds the rows.
 * Subclasses provide the layout, how each row is bound, and the bubble's vertical offset.
 */
package com.mivaria.operate.account.accountslector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.persist.SdkPreference;

/**
 * 账号选择对话框基类
 */
public abstract class BaseAccountsSelectorDialog extends ActionDialog {
    public static final String POPUP_WINDOW_STATUS_KEY = "KEY_SHOW_POPUP_WINDOW_STATUS";
    /**
     * The action is built once, at class load, from the game id and process id, so TheeOperate
     * options must already exist by then; the combination keeps dialogs of other games or
     * processes from sharing the action.
     */
    public static final String CLOSE_DIALOG_ACTION = "close.accounts.selector.dialog"
            + TheeOperate.getOptions().getGameId() + android.os.Process.myPid();

    /**
     * Set in registerCloseReceiver and reset to null in dismiss.
     */
    public BroadcastReceiver closeReceiver;
    public final String loginScene;
    /**
     * Not final because reorderAccounts replaces it with the resorted list.
     */
    public AccountsModel accounts;
    public final AccountsModel.AccountEntity lastLoginEntity;
    public final PlatformUserInfoEntity userInfo;

    public BaseAccountsSelectorDialog(
            Activity context,
            AbsDialog.Builder builder,
            String loginScene,
            PlatformUserInfoEntity userInfo,
            AccountsModel accounts,
            AlListener<Void> listener) {
        super(context, builder);

        // The listener goes on the singleton presenter, so any later setListener call, such as the
        // one in AppLoginHandler.loginWithToken, replaces it.
        LoginPresenter.getInstance().setListener(listener);

        this.loginScene = loginScene;
        this.accounts = accounts;
        // The result is dereferenced right away, so findLastLoginEntity must return an entry.
        this.lastLoginEntity = accounts.findLastLoginEntity();
        // The entry counts as last-login only when a login time was recorded; a stored time of 0
        // leaves it unmarked.
        this.lastLoginEntity.setLastLogin(lastLoginEntity.getLastLoginTime() != 0L);

        this.userInfo = userInfo;
        setOwnerActivity(context);
    }

    @Override
    public void initView() {
        // The views are filled in a fixed order: nickname, subclass layout, tip icon, add button,
        // then the account rows.
        updateNick();
        initLayout();
        bindTipIcon();
        refreshAddButton();
        refreshList(false);
    }

    public final void refreshAddButton() {
        TextView tvAdd = (TextView) findViewById(Res.id("thee_ope_account_selector_tv_add"));
        // For example, 9 accounts keep the button red and active, while 10 turn it grey. The click
        // listener captures this value, so it is only refreshed when this method runs again.
        final boolean addEnabled = accounts.size() < 10;
        tvAdd.setTextColor(Color.parseColor(addEnabled ? "#FF4F5B" : "#42000000"));
        tvAdd.setBackground(Res.getDrawable(addEnabled
                ? Res.drawable("thee_ope_account_ripple_select_border_radius")
                : Res.drawable("thee_ope_account_shape_select_border_no_enabled")));

        tvAdd.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                EventId.EventAttribute.eventName =
                        Res.getString(Res.string("thee_ope_event_id_login_account_create"));
                EventReport.report();
                // The create event is reported even when the button is disabled; only the outcome
                // differs, starting an add flow or showing the limit toast.
                if (addEnabled) {
                    LoginPresenter.getInstance().addAccount(BaseAccountsSelectorDialog.this, loginScene);
                } else {
                    ActivityExt.toast(Res.string("thee_ope_account_add_limit"));
                }
            }
        });
    }

    public final void registerCloseReceiver() {

        final IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_DIALOG_ACTION);
        // On the close broadcast the dialog dismisses itself; any Throwable from dismiss is caught
        // and printed so it does not escape onReceive.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        ReceiverCompat.registerReceiver(closeReceiver, filter);
    }

    /**
     * Sets both the page id and the event name in the shared static attributes before reporting.
     */
    public void reportPageEvents() {
        EventId.EventAttribute.pageId =
                Res.getString(Res.string("thee_ope_event_id_login_account_select"));
        EventId.EventAttribute.eventName =
                Res.getString(Res.string("thee_ope_event_id_login_account_switch"));
        EventReport.report();
    }

    public final void bindTipIcon() {
        View viewTipIcon = findViewById(Res.id("thee_ope_account_selector_iv_tip"));
        viewTipIcon.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                EventId.EventAttribute.eventName =
                        Res.getString(Res.string("thee_ope_event_id_login_account_explain"));
                EventReport.report();
                // The tips load through the presenter's callback; on success a separate tip dialog
                // is built with the button text and content from the result data, otherwise the
                // failure message is shown as a toast.
                LoginPresenter.getInstance().loadAccountTips(result -> {
                    if (result.success()) {
                        new ActionDialog(getOwnerActivity(), new AbsDialog.Builder()
                                .layout(Res.layout("thee_ope_account_dialog_tip_layout"))
                                .positiveButton(result.data().getBtnText(),
                                        (di, which) -> di.dismiss())) {
                            @Override
                            public void initView() {
                                TextView tvTitle =
                                        (TextView) findViewById(Res.id("thee_ope_account_tip_id_tv_content"));
                                tvTitle.setText(result.data().getContent());
                            }
                        }.show();
                    } else {
                        ActivityExt.toast(result.message());
                    }
                });
            }
        });
    }

    /**
     * initView passes false for the first fill, and reorderAccounts passes true so the rows are
     * not added twice.
     */
    public final void refreshList(boolean clearAllFirst) {
        LinearLayout llList = (LinearLayout) findViewById(Res.id("thee_ope_account_selector_ll"));
        //重新调整顺序
        if (clearAllFirst) {
            llList.removeAllViews();
        }
        for (int i = 0; i < accounts.size(); i++) {
            // Rows are inflated without a parent, so addView supplies the LinearLayout's default
            // layout params.
            final View itemView = LayoutInflater.from(getOwnerActivity())
                    .inflate(Res.layout("thee_ope_account_selector_dialog_item"), null);

            final AccountsModel.AccountEntity entity = accounts.get(i);

            bindItemView(llList, itemView, entity);

            llList.addView(itemView);

            itemView.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View view) {
                    EventId.EventAttribute.eventName =
                            Res.getString(Res.string("thee_ope_event_id_login_account_select_account"));
                    EventReport.report();
                    // Selection passes only the entry's id and the login scene to the presenter.
                    LoginPresenter.getInstance().selectAccount(getOwnerActivity(), loginScene, entity.getId());
                }
            });

            // Only the first row, which after a reorder is the default account, anchors the tip
            // bubble.
            if (i == 0) {
                showTipBubble(itemView.findViewById(Res.id("thee_ope_account_selector_item_ll_default")));
            }

            // With 3 accounts, i == 2 is the last row, and its container loses its padding.
            final boolean isLastPosition = i == accounts.size() - 1;
            if (isLastPosition) {
                itemView.findViewById(Res.id("thee_ope_account_selector_item_rl_container_all"))
                        .setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Extra vertical pixels added to the switch and add sections' measured heights to place the
     * bubble.
     */
    public abstract int getBubbleOffset();

    public abstract void initLayout();

    public abstract void bindItemView(LinearLayout llList, View itemView,
                                      AccountsModel.AccountEntity entity);

    public final void updateNick() {
        ((TextView) findViewById(Res.id("thee_ope_account_selector_tv_nick"))).setText(userInfo.getNick());
    }

    @Override
    public void show() {
        // The close receiver is registered before the window shows, so a close broadcast can reach
        // the dialog while it is visible.
        registerCloseReceiver();
        super.show();
        EventReport.reportEvent("account_popup_exsopure");
    }

    @Override
    public void dismiss() {
        // Unregisters the receiver from show before the window goes away.
        ReceiverCompat.unregisterReceiver(closeReceiver);
        closeReceiver = null;
        super.dismiss();
    }

    /**
     * The parameter shadows the field; the field is replaced at the end.
     */
    public void reorderAccounts(String id, AccountsModel accounts) {
        AccountsModel resortAccounts = new AccountsModel();
        for (int i = 0; i < accounts.size(); i++) {
            AccountsModel.AccountEntity tmpEntity = accounts.get(i);
            // Keeps the last-login flag only on the entry with the same id as lastLoginEntity, and
            // only if that entry was marked in the constructor.
            tmpEntity.setLastLogin(tmpEntity.getId().equals(lastLoginEntity.getId()) && lastLoginEntity.isLastLogin());
            // The first pass collects the entry with the chosen id.
            if (tmpEntity.getId().equals(id)) {
                resortAccounts.add(tmpEntity);
            }
        }

        // The second pass appends all other entries in their existing order and clears their
        // default flag.
        for (AccountsModel.AccountEntity tmpEntity : accounts) {
            if (!tmpEntity.getId().equals(id)) {
                tmpEntity.setDefault(false);
                resortAccounts.add(tmpEntity);
            }
        }

        // For example, A,B,C with id B becomes B,A,C with B default. If the id is not found, A
        // becomes default; an empty list throws here.
        resortAccounts.get(0).setDefault(true);

        this.accounts = resortAccounts;
        refreshAddButton();
        refreshList(true);
    }

    /**
     * 显示默认账号选择提示气泡
     * 画面：默认账号指示标记的位置
     */
    public final void showTipBubble(View anchor) {
        // The bubble shows at most once while the stored flag is true, and it is also suppressed
        // when the provider asks to hide tips.
        if (SdkPreference.get(POPUP_WINDOW_STATUS_KEY, false) || OperateProvider.getInstance().shouldHideTips()) {
            return;
        }
        // Posting waits until the anchor has been laid out, so the measured heights used below are
        // non-zero.
        anchor.post(() -> {
            // 一个自定义的布局，作为显示的内容
            View contentView = ((LayoutInflater) getOwnerActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(Res.layout("thee_ope_account_default_selector_tip_bubble"), null);
            PopupWindow popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(false);
            // Giving the popup a transparent background drawable lets touches outside it dismiss
            // it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            //popupWindow消失时动画默认使用Toast动画
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);

            //获取整体的高度
            int height = findViewById(Res.id("thee_ope_account_selector_ll_switch")).getMeasuredHeight();
            // For example, a 120px switch section, a 60px add section and an offset of 20 place
            // the bubble 200px from the top, 75dp from the start.
            int height1 = findViewById(Res.id("thee_ope_account_selector_ll_add")).getMeasuredHeight();
            int offsetY = height + height1 + getBubbleOffset();

            // The flag is stored before showing, so a failure in showAtLocation still prevents a
            // retry.
            SdkPreference.set(POPUP_WINDOW_STATUS_KEY, true);
            popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START,
                    Res.dip2px(75.0F), offsetY);
            // Closes the bubble after 3 seconds if the user has not already dismissed it.
            anchor.postDelayed(() -> {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }, 3000L);
        });
    }

    /**
     * A static call lets code without a dialog reference close every open selector of this game
     * and process.
     */
    public static void sendCloseBroadcast(Activity activity) {
        ReceiverCompat.notifyReceiver(activity, new Intent(CLOSE_DIALOG_ACTION));
    }
}
