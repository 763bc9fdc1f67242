/*
 * Drives the login dialog: setupTabs, reached through initViews, reads the server-built
 * LoginDialogEntity and opens either the app-authorization page or the tabbed collection, and
 * applyPageVisibility toggles the four page containers and fills whichever are visible. Each
 * page's views and listeners are bound only on its first showing, guarded by an initialized flag,
 * while showLoginPage rebinds the bottom area on every visit. The SMS flow shares inputState
 * between the phone text watcher, onLoginClick and the countdown timer, so a code can be requested
 * only when the number is filled and no countdown is running. Sending the code is handed to the
 * LoginPresenter singleton.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import java.util.ArrayList;

/**
 * 该类为登录弹窗的页面显示实现
 */
class LoginDialog extends BaseLoginDialog implements LoginDialogView, AlListener<String> {

    /**
     * Server-provided dialog content; its login entries decide which tabs and pages exist and
     * which texts they show.
     */
    public final LoginDialogEntity dialogEntity;

    /**
     * One-time guards: a page's views, listeners and text watchers are bound only when it is first
     * shown, so repeated tab switches do not stack duplicate listeners.
     */
    public boolean smsPageInitialized;
    public boolean passwordPageInitialized;
    public boolean appPageInitialized;
    public boolean onekeyPageInitialized;

    /**
     * Holds one of the STATE_ constants; onLoginClick sends a code only in STATE_FILLED, and
     * STATE_COUNTDOWN stops the text watcher from changing the state until the timer ends.
     */
    public int inputState;
    /**
     * Tab last chosen by the user; it stays null until setSelectedTab runs, and the other-login
     * button on the app page uses it to choose between building the collection and returning to
     * that tab.
     */
    public String selectedTab;
    /**
     * Parallel lists filled in setupTabs: index i holds the type and the title of login entry i,
     * in server order.
     */
    public ArrayList<String> loginTypes;
    public ArrayList<String> loginTypeLabels;

    public final QuickLogin quickLogin;

    public static final int STATE_EMPTY = 0;
    public static final int STATE_COUNTDOWN = 1;
    public static final int STATE_FILLED = 2;

    public LoginDialog(final Activity activity, final LoginDialogEntity dialogEntity, final QuickLogin quickLogin) {
        // Back cancels the dialog, but touches outside it are ignored because of the
        // setCanceledOnTouchOutside call below.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_login_dialog_collection_container"))
                .cancelable(true)
                .width(Res.dimen("thee_dialog_width_medium")));
        setOwnerActivity(activity);
        this.dialogEntity = dialogEntity;
        this.quickLogin = quickLogin;
        setCanceledOnTouchOutside(false);
        smsPageInitialized = false;
        passwordPageInitialized = false;
        appPageInitialized = false;
        onekeyPageInitialized = false;
    }

    @Override
    public void setupTabs() {
        // May be empty; together with the vendor-app check below it decides whether the app page
        // opens first.
        String loginType = LoginPresenter.getInstance().getLoginType();
        ArrayList<Object> tabLayoutList = dialogEntity.getLoginEntries();
        loginTypes = new ArrayList<>();
        loginTypeLabels = new ArrayList<>();
        for (int i = 0; i < tabLayoutList.size(); i++) {
            // Every entry must be a LoginTypeEntity, otherwise this cast throws
            // ClassCastException.
            LoginTypeEntity entity = (LoginTypeEntity) tabLayoutList.get(i);
            loginTypes.add(entity.getType());
            loginTypeLabels.add(entity.getTitle());
        }
        // && binds tighter than ||, so the app page opens when an app account exists, no login
        // type is set and the vendor app is present; or the type is quick and the vendor app is
        // present; or selection is forced. For example, type password with forceSelection false
        // goes to the collection.
        if (!TextUtils.isEmpty(dialogEntity.getAppLogin().getAccount()) && TextUtils.isEmpty(loginType) && PlatformHelper.hasVendorApp(false)
                || "quick".equals(loginType) && PlatformHelper.hasVendorApp(false)
                || dialogEntity.getAppLogin().isForceSelection()) {
            TabClickReportHelper.resetTabLabel();
            showAppPage();
            initAppLayout();
        } else {
            // Report labels are set before the collection is built so the tab events it triggers
            // carry them.
            TabClickReportHelper.setTitleLabel(loginType, loginTypes);
            TabClickReportHelper.setSubtitleLabel(LoginPresenter.getInstance().getLoginType(), loginTypes, selectedTab);
            showCollection(true);
        }
    }

    @Override
    public void showPasswordPage() {
        for (Object layout : dialogEntity.getLoginEntries()) {
            if (layout instanceof PSWLoginEntity) {
                PSWLoginEntity tabLayout = (PSWLoginEntity) layout;
                if (!passwordPageInitialized) {
                    PasswordLayoutInflater.bindPasswordLayout(this, tabLayout);
                    PasswordLayoutInflater.bindClearButtons(this);
                    passwordPageInitialized = true;
                }
                // Runs on every showing, after the one-time binding, so the shared bottom area
                // matches this entry's tips and buttons.
                showLoginPage("password",
                        tabLayout.getTips(),
                        tabLayout.getButtonText(),
                        tabLayout.getOtherButtonText(),
                        tabLayout.getHelp());
            }
        }
    }

    @Override
    public void showSmsPage() {
        for (Object layout : dialogEntity.getLoginEntries()) {
            if (layout instanceof SMSLoginEntity) {
                SMSLoginEntity tabLayout = (SMSLoginEntity) layout;
                if (!smsPageInitialized) {
                    SmsLayoutInflater.bindSmsViews(this, tabLayout);
                    SmsLayoutInflater.bindClearListeners(this);
                    // While a countdown runs nothing changes. Otherwise an empty field dims the
                    // send-code label and sets STATE_EMPTY, and any text highlights it and sets
                    // STATE_FILLED so that onLoginClick accepts the tap.
                    SmsLayoutInflater.bindTextWatchers(this, alResult -> {
                        if (inputState != STATE_COUNTDOWN) {
                            boolean isEmpty = TextUtils.isEmpty(alResult.data());
                            TextView sendSMS = this.findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
                            sendSMS.setTextColor(Color.parseColor(isEmpty ? "#66000000" : "#FF4F5B"));
                            inputState = isEmpty ? STATE_EMPTY : STATE_FILLED;
                        }
                    });
                    SmsLayoutInflater.bindFocusListeners(this);
                    smsPageInitialized = true;
                }
                showLoginPage("phone",
                        tabLayout.getTips(),
                        tabLayout.getButtonName(),
                        tabLayout.getOtherButtonName(),
                        tabLayout.getHelp());
            }
        }
    }

    @Override
    public void showOneKeyPage() {
        for (Object layout : dialogEntity.getLoginEntries()) {
            if (layout instanceof OneKeyLoginEntity) {
                OneKeyLoginEntity tabLayout = (OneKeyLoginEntity) layout;
                if (!onekeyPageInitialized) {
                    // Text set here is not refreshed on later showings of this page.
                    TextView tvPhone = (TextView) this.findViewById(Res.id("thee_ope_account_id_quick_tv_phone"));
                    TextView tvDesc = (TextView) this.findViewById(Res.id("thee_ope_account_id_quick_tv_des"));
                    tvPhone.setText(dialogEntity.getHint());
                    tvDesc.setText(tabLayout.getNotice());
                    onekeyPageInitialized = true;
                }
                showLoginPage("onekey",
                        tabLayout.getTips(),
                        tabLayout.getButtonName(),
                        tabLayout.getOtherButtonName(),
                        tabLayout.getHelp());
            }
        }
    }

    @Override
    public void showTestPage() {
        // The test page uses fixed string resources rather than a login entry, and its click
        // listener is set again on every call.
        TextView tvTest = this.findViewById(Res.id("thee_ope_account_id_tv_test"));
        tvTest.setOnClickListener(v -> {
            setSelectedTab("test");
            TabHelper.switchTab(LoginDialog.this, "test", loginTypes);
        });
        showLoginPage("test", Res.getString(Res.string("thee_ope_account_login_disagreement")),
                Res.getString(Res.string("thee_ope_account_mobile_btn")),
                Res.getString(Res.string("thee_ope_account_app_tab")),
                Res.getString(Res.string("thee_ope_account_reset_pwd_help")));
    }

    @Override
    public void initViews() {
        setupTabs();
    }


    /**
     * The arguments are View visibility constants. All containers are set first, and only the
     * VISIBLE ones are then populated, so passing GONE for all four (as showAppPage does) hides
     * every page without binding any of them.
     */
    public void applyPageVisibility(int quickPageVisibility, int smsPageVisibility, int pswPageVisibility, int testPageVisibility) {
        this.findViewById(Res.id("thee_ope_account_id_quick_ll_content")).setVisibility(quickPageVisibility);
        this.findViewById(Res.id("thee_ope_account_id_mobile_rl_content")).setVisibility(smsPageVisibility);
        this.findViewById(Res.id("thee_ope_account_id_psw_rl_content")).setVisibility(pswPageVisibility);
        this.findViewById(Res.id("thee_ope_account_id_test_ll_content")).setVisibility(testPageVisibility);
        if (quickPageVisibility == View.VISIBLE) {
            showOneKeyPage();
        }
        if (smsPageVisibility == View.VISIBLE) {
            showSmsPage();
        }
        if (pswPageVisibility == View.VISIBLE) {
            showPasswordPage();
        }
        if (testPageVisibility == View.VISIBLE) {
            showTestPage();
        }
    }

    /**
     * Switches the dialog to the app-authorization container by hiding the top tabs, all four
     * pages and the bottom area.
     */
    public final void showAppPage() {
        this.findViewById(Res.id("thee_ope_account_id_app_ll_container")).setVisibility(View.VISIBLE);
        this.findViewById(Res.id("thee_ope_account_id_collection_ll_top")).setVisibility(View.GONE);
        applyPageVisibility(View.GONE, View.GONE, View.GONE, View.GONE);
        this.findViewById(Res.id("thee_ope_account_id_collection_ll_bottom")).setVisibility(View.GONE);
    }

    public void focusInput(final EditText editText) {
        // Runs 300 ms later on the view's queue; in landscape it returns after focusing and
        // placing the cursor, so the soft keyboard is raised only in portrait.
        editText.postDelayed(() -> {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
            if (!TheeOperate.getOptions().isPortrait()) {
                return;
            }
            InputMethodManager manager = (InputMethodManager) getOwnerActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 300);
    }

    @Override
    public void onFinished(AlResult<String> alResult) {
        // Handles taps on labels in the agreement text; showLoginPage registers this dialog as
        // that listener.
        ALabelSupport.handleLabel(getOwnerActivity(), alResult.data());
    }

    @Override
    public void show() {
        super.show();
        // Reported on every show call, including each time the dialog is shown again.
        EventReport.reportEvent("login_popup_exposure");
    }

    @Override
    public void initAppLayout() {
        AppLayoutInflater.bindAppViews(this, dialogEntity, loginTypes);
        AppLayoutInflater.bindAgreementCheckbox(this);
        AppLayoutInflater.bindAuthButton(this, dialogEntity);
        // Other-login: with no tab chosen yet the collection is built from scratch; otherwise the
        // existing collection layout is shown and switched back to the chosen tab.
        AppLayoutInflater.bindOtherLoginButton(this, alResult -> {
            TabClickReportHelper.setSubtitleLabel(LoginPresenter.getInstance().getLoginType(), loginTypes, selectedTab);
            if (TextUtils.isEmpty(selectedTab)) {
                showCollection(false);
            } else {
                TabHelper.showCollectionLayout(this);
                TabHelper.switchTab(LoginDialog.this, selectedTab, loginTypes);
            }
        });
        AppLayoutInflater.setupHelpButton(this);
    }

    @Override
    public void showCollection(boolean hasVendorApp) {
        // Reads the lists filled in setupTabs, so setupTabs must run before this method.
        TabHelper.bindTabs(this, loginTypes, loginTypeLabels);
        TabHelper.selectDefaultTab(this, loginTypes);
        TabHelper.refreshTabLayout(this);
    }

    @Override
    public void showLoginPage(String pageType, String tips, String buttonName, String otherBtnName, String help) {
        // Rebinds the bottom area for pageType on every call, including the help, agreement and
        // commit handlers.
        BottomLayoutHelper.applyLayoutByType(this, pageType, tips, buttonName, otherBtnName, help);
        BottomLayoutHelper.bindHelpAndAgreement(this);

        findViewById(Res.id("thee_ope_account_id_tv_app")).setOnClickListener(v -> {
            TabHelper.clearInputs(LoginDialog.this);
            TabHelper.hideKeyboard(LoginDialog.this);
            showAppPage();
            // appPageInitialized limits initAppLayout to the first app-tab click made from this
            // bottom area.
            if (!appPageInitialized) {
                initAppLayout();
                appPageInitialized = true;
            }
            // Stores the entry name that the reportLoginEntry call below reports.
            EventId.EventAttribute.loginEntry = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login")) + "tab";
            EventReport.reportLoginEntry();
        });

        ((AlignTextView) findViewById(Res.id("thee_ope_account_id_atv_agreement"))).setOnALabelClick(this);
        BottomLayoutHelper.bindCommitButton(this, dialogEntity, pageType);
    }

    @Override
    public void onLoginClick(final EditText editText, final TextView textView) {
        // Ignores taps while the number is empty or a countdown is running.
        if (inputState != STATE_FILLED) {
            return;
        }
        CheckBox appCheck = this.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        CheckBox basicCheck = this.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        // If the agreement is already ticked on the basic checkbox, the code is sent at once.
        // Otherwise the protocol dialog asks first, and on acceptance it ticks both checkboxes, so
        // the app page also shows agreement, before sending.
        if (basicCheck.isChecked()) {
            LoginPresenter.getInstance().sendSmsCode(LoginDialog.this, editText, textView);
            return;
        }
        CheckProtocolDialog protocolDialog = new CheckProtocolDialog(getOwnerActivity(), dialogEntity.getProtocol(), "phone", result -> {
            basicCheck.setChecked(true);
            appCheck.setChecked(true);
            LoginPresenter.getInstance().sendSmsCode(LoginDialog.this, editText, textView);
        });
        protocolDialog.show();
    }

    public void setSelectedTab(String selectedTab) {
        this.selectedTab = selectedTab;
    }

    @Override
    public void showSmsConfirm(String phone, String body, String message) {
        ConfirmDialog dialog = new ConfirmDialog(getOwnerActivity(),
                new AbsDialog.Builder().negativeButton(Res.string("thee_action_close"), (dialogInterface, which) -> dialogInterface.dismiss())
                        .positiveButton(Res.string("thee_ope_account_sms_send"), (dialogInterface, which) -> {
                            Activity activity = getOwnerActivity();
                            // The owner activity may be gone by the time the button is pressed;
                            // then nothing is sent and the dialog stays open.
                            if (activity == null) {
                                return;
                            }
                            // ACTION_SENDTO with an smsto: URI opens an SMS app addressed to
                            // phone, with body prefilled through the sms_body extra.
                            Uri smsToUri = Uri.parse("smsto:" + phone);
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                            intent.putExtra("sms_body", body);
                            activity.startActivity(intent);
                            dialogInterface.dismiss();
                        }),
                message);
        dialog.show();
    }

    @Override
    public void startSmsCountdown(final TextView smsButton, final EditText editText, final int threshold, final String message) {
        ActivityExt.toast(Res.string("thee_ope_account_send_sms_success"));
        TimeMachine timer = new TimeMachine(1L);
        timer.addTimeObserver(new TimeMachine.PeriodTask(threshold) {
            @Override
            public void onTick(boolean finger, long time, long elapsedTime, long remaining) {
                // Last tick. With a period of 60, the ticks at elapsed 0 to 58 show 59 down to 1,
                // and the tick at 59 restores the send label. It sets the state from the phone
                // field as the text watcher would, then stops the timer and detaches this task.
                if (elapsedTime + 1 >= period) {
                    boolean isEmpty = TextUtils.isEmpty(editText.getText());
                    smsButton.setTextColor(Color.parseColor(isEmpty ? "#959595" : "#FF4F5B"));
                    inputState = isEmpty ? STATE_EMPTY : STATE_FILLED;
                    smsButton.setText(Res.string("thee_ope_account_code_send"));
                    timer.stop();
                    timer.removeTimeObserver(this);
                    return;
                }

                // The first tick dims the label before the countdown text starts.
                if (elapsedTime == 0) {
                    smsButton.setTextColor(Color.parseColor("#959595"));
                    inputState = STATE_EMPTY;
                }
                smsButton.setText(Res.getString(Res.string("thee_ope_account_code_interval"), period - elapsedTime - 1));
                // Every countdown tick sets STATE_COUNTDOWN, which blocks onLoginClick and freezes
                // the text watcher.
                inputState = STATE_COUNTDOWN;
            }
        });
        timer.start();
    }

    @Override
    public void switchToPhoneLogin(String phoneNumber) {
        // Records the phone tab as selected, so the other-login button returns to it later.
        setSelectedTab("phone");
        TabHelper.switchTab(LoginDialog.this, "phone", loginTypes);
    }
}
