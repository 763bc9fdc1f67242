/*
 * Drives the login dialog's tab strip: up to three configured tabs plus a fourth "test" tab, each
 * selecting one of four pages through LoginDialog.applyPageVisibility. A tab is marked as selected
 * only by its text colour, and the click handlers read that colour back to tell a re-click from a
 * switch. switchTabInternal is the single path that highlights a tab, shows its page, carries the
 * phone number between the SMS and password pages and manages focus. It stores its result in the
 * static currentTab, which the next switch reads.
 */
package com.mivaria.operate.account.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.ArrayList;

/**
 * Tab 有关的工具类
 */
class TabHelper {
    /**
     * PublicSetting key whose boolean value, default false, decides whether refreshTabLayout shows
     * the fourth tab.
     */
    public static final String usernameLoginKey = "sdk_username_login";

    /**
     * The tab shown last, shared by every dialog because it is static. It starts as "quick", which
     * matches no copy check, so the first switch never carries a phone number across.
     */
    public static String currentTab = "quick";

    /**
     * Only the first three entries of supportedTabs get a view, and any extra entries are ignored.
     * tabNames is read by the same index, so it must be at least as long as the bound tabs. Tab
     * views that are never reached keep the visibility their layout gave them.
     */
    public static void bindTabs(LoginDialog dialog, ArrayList<String> supportedTabs, ArrayList<String> tabNames) {
        TextView firstTab = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView secondTab = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView thirdTab = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView testView = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));
        for (int i = 0; i < supportedTabs.size(); i++) {
            if (i == 0) {
                firstTab.setVisibility(View.VISIBLE);
                firstTab.setText(tabNames.get(0));
                firstTab.setOnClickListener(v -> {
                    String tabName = supportedTabs.get(0);
                    // The colour is read before switching. A tab already in the highlight colour
                    // means a re-click, which makes switchTabInternal skip hiding the keyboard and
                    // forcing focus.
                    boolean isSelected = firstTab.getCurrentTextColor() == Color.parseColor("#FF4F5B");
                    dialog.setSelectedTab(tabName);
                    switchTabInternal(dialog, tabName, supportedTabs, isSelected);
                    TabClickReportHelper.reportTabClick(tabName);
                });
            } else if (i == 1) {
                secondTab.setVisibility(View.VISIBLE);
                secondTab.setText(tabNames.get(1));
                secondTab.setOnClickListener(v -> {
                    String tabName = supportedTabs.get(1);
                    boolean isSelected = secondTab.getCurrentTextColor() == Color.parseColor("#FF4F5B");
                    dialog.setSelectedTab(tabName);
                    switchTabInternal(dialog, tabName, supportedTabs, isSelected);
                    TabClickReportHelper.reportTabClick(tabName);
                });
            } else if (i == 2) {
                thirdTab.setVisibility(View.VISIBLE);
                thirdTab.setText(tabNames.get(2));
                thirdTab.setOnClickListener(v -> {
                    String tabName = supportedTabs.get(2);
                    boolean isSelected = thirdTab.getCurrentTextColor() == Color.parseColor("#FF4F5B");
                    dialog.setSelectedTab(tabName);
                    switchTabInternal(dialog, tabName, supportedTabs, isSelected);
                    TabClickReportHelper.reportTabClick(tabName);
                });
                // With three tabs, the strip shares extra width by name length. Names of 4, 5 and
                // 4 characters give weights 4, 5 and 4, and the test view gets a fixed 4, so the
                // second tab receives 5/17 of the leftover width. With fewer tabs the views keep
                // their layout weights.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = tabNames.get(0).length();
                firstTab.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = tabNames.get(1).length();
                secondTab.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = tabNames.get(2).length();
                thirdTab.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 4;
                testView.setLayoutParams(params);
            }
        }
        // Every bind ends on the collection view with all four pages visible. A later switch
        // narrows this to one page.
        showCollectionLayout(dialog);
    }

    /**
     * 展示登录方式集合页面，隐藏App登录页面
     */
    public static void showCollectionLayout(LoginDialog dialog) {
        dialog.findViewById(Res.id("thee_ope_account_id_app_ll_container")).setVisibility(View.GONE);
        dialog.findViewById(Res.id("thee_ope_account_id_collection_ll_top")).setVisibility(View.VISIBLE);
        dialog.applyPageVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        dialog.findViewById(Res.id("thee_ope_account_id_collection_ll_bottom")).setVisibility(View.VISIBLE);
    }

    public static void hideKeyboard(LoginDialog dialog) {
        // getOwnerActivity must be non-null here. The keyboard is hidden for the windows of both
        // phone fields and both code fields, whichever of them holds focus.
        InputMethodManager imm = (InputMethodManager) dialog.getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText smsPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText smsCodeEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        imm.hideSoftInputFromWindow(smsPhoneEdt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(smsCodeEdt.getWindowToken(), 0);
        EditText pswPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText pswCodeEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        imm.hideSoftInputFromWindow(pswPhoneEdt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(pswCodeEdt.getWindowToken(), 0);
    }

    public static void refreshTabLayout(LoginDialog dialog) {
        TextView firstTab = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView secondTab = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView thirdTab = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView testTab = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));
        // If any of the three tab views is GONE, all four labels are centred. Otherwise their
        // gravity is left as it is.
        if (firstTab.getVisibility() == View.GONE || secondTab.getVisibility() == View.GONE || thirdTab.getVisibility() == View.GONE) {
            firstTab.setGravity(Gravity.CENTER);
            secondTab.setGravity(Gravity.CENTER);
            thirdTab.setGravity(Gravity.CENTER);
            testTab.setGravity(Gravity.CENTER);
        }
        //登录页面出现用户名登录按钮
        testTab.setVisibility(PublicSetting.get(usernameLoginKey, false) ? View.VISIBLE : View.GONE);
        // When the test tab shows, the third tab is centred even if all three tab views are
        // visible.
        if (testTab.getVisibility() == View.VISIBLE) {
            thirdTab.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Finds the tab's index in supportedTabs and highlights the view at that position. "test" is
     * not looked up and always maps to the fourth view. A key that is not found, or is found at
     * index 3 or beyond, changes no colours.
     */
    public static void highlightTab(LoginDialog dialog, String tab, ArrayList<String> supportedTabs) {
        for (int i = 0; i < supportedTabs.size(); i++) {
            if (tab.equals(supportedTabs.get(i))) {
                if (i == 0) {
                    setTabTextColors(dialog, "#FF4F5B", "#DE000000", "#DE000000", "#DE000000");
                } else if (i == 1) {
                    setTabTextColors(dialog, "#DE000000", "#FF4F5B", "#DE000000", "#DE000000");
                } else if (i == 2) {
                    setTabTextColors(dialog, "#DE000000", "#DE000000", "#FF4F5B", "#DE000000");
                }
            }
        }
        if (tab.equals("test")) {
            setTabTextColors(dialog, "#DE000000", "#DE000000", "#DE000000", "#FF4F5B");
        }
    }

    public static void selectDefaultTab(LoginDialog dialog, ArrayList<String> supportedTabs) {
        // The last login type is used only if it is non-empty and offered. Otherwise the priority
        // onekey, then phone, then password picks the tab, and choosing phone or password also
        // focuses that page's phone field.
        String lastLoginType = LoginPresenter.getInstance().getLoginType();
        if (TextUtils.isEmpty(lastLoginType) || !supportedTabs.contains(lastLoginType)) {
            if (supportedTabs.contains("onekey")) {
                switchTab(dialog, "onekey", supportedTabs);
            } else if (supportedTabs.contains("phone")) {
                switchTab(dialog, "phone", supportedTabs);
                EditText smsPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                dialog.focusInput(smsPhoneEdt);
            } else if (supportedTabs.contains("password")) {
                switchTab(dialog, "password", supportedTabs);
                EditText pswPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                dialog.focusInput(pswPhoneEdt);
            }
        } else {
            String lastLoginAccount = LoginPresenter.getInstance().getLastLoginAccount();
            // Prefilling happens before switchTab, so the switch sees a filled phone field. For
            // example, a valid last number on the phone page gets requestFocus with the cursor at
            // its end rather than a forced focusInput. setText also fires any text watcher bound
            // on the field.
            if (lastLoginType.equals("phone") && !TextUtils.isEmpty(lastLoginAccount)) {
                EditText smsPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                smsPhoneEdt.setText(lastLoginAccount);
                TextView smsSend = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
                // Once a last number is filled in, the send-code label is given the highlight
                // colour.
                smsSend.setTextColor(Color.parseColor("#FF4F5B"));
            } else if (lastLoginType.equals("password") && !TextUtils.isEmpty(lastLoginAccount)) {
                EditText pswPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                pswPhoneEdt.setText(lastLoginAccount);
            }
            switchTab(dialog, lastLoginType, supportedTabs);
        }
    }

    /**
     * Only the two code fields are cleared; both phone numbers are kept.
     */
    public static void clearInputs(LoginDialog dialog) {
        EditText smsCodeEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        EditText pswCodeEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        smsCodeEdt.setText("");
        pswCodeEdt.setText("");
    }

    public static void switchTab(LoginDialog dialog, String targetTab, ArrayList<String> supportedTabs) {
        switchTabInternal(dialog, targetTab, supportedTabs, false);
    }

    /**
     * Synchronized on the TabHelper class, so only one switch at a time updates currentTab and the
     * views. A target outside the four cases changes no views but is still stored in currentTab.
     */
    public static synchronized void switchTabInternal(LoginDialog dialog, String targetTab, ArrayList<String> supportedTabs, boolean isSelected) {
        if (!isSelected) {
            hideKeyboard(dialog);
        }
        switch (targetTab) {
            case "onekey":
                clearInputs(dialog);
                highlightTab(dialog, "onekey", supportedTabs);
                dialog.applyPageVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE);
                break;
            case "test":
                highlightTab(dialog, "test", supportedTabs);
                dialog.applyPageVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                break;
            case "password":
                highlightTab(dialog, "password", supportedTabs);
                dialog.applyPageVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE);
                // These locals are scoped to the whole switch block, so the phone case below
                // assigns them again instead of declaring new ones.
                EditText smsPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                EditText pswPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                EditText pwdCodeEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
                // A number typed on the SMS page carries over only when the previous tab was phone
                // and isValidPhone accepts it. For example, switching from phone to password with
                // a valid number copies it, while switching from onekey leaves the password page's
                // phone field as it was.
                if (currentTab.equals("phone") && LoginPresenter.getInstance().isValidPhone(smsPhoneEdt.getText())) {
                    pswPhoneEdt.setText(smsPhoneEdt.getText());
                }
                if (LoginPresenter.getInstance().isValidPhone(pswPhoneEdt.getText())) {
                    pswPhoneEdt.requestFocus();
                    pswPhoneEdt.setSelection(pswPhoneEdt.getText().length());
                }
                // In portrait, on a real switch, focus goes to the page's code field when the
                // phone number is already valid, and otherwise to the phone field.
                if (TheeOperate.getOptions().isPortrait() && !isSelected) {
                    dialog.focusInput(LoginPresenter.getInstance().isValidPhone(pswPhoneEdt.getText()) ? pwdCodeEdt : pswPhoneEdt);
                }
                break;
            case "phone":
                highlightTab(dialog, "phone", supportedTabs);
                dialog.applyPageVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE);
                smsPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
                pswPhoneEdt = dialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
                // Mirror of the password case: a valid number from the password page is copied
                // only when coming from the password tab.
                if (currentTab.equals("password") && LoginPresenter.getInstance().isValidPhone(pswPhoneEdt.getText())) {
                    smsPhoneEdt.setText(pswPhoneEdt.getText());
                }
                if (LoginPresenter.getInstance().isValidPhone(smsPhoneEdt.getText())) {
                    smsPhoneEdt.requestFocus();
                    smsPhoneEdt.setSelection(smsPhoneEdt.getText().length());
                }
                // Unlike the password page, focus is forced here only while the number is not yet
                // valid. A valid number has already received requestFocus above.
                if (TheeOperate.getOptions().isPortrait() && !isSelected && !LoginPresenter.getInstance().isValidPhone(smsPhoneEdt.getText())) {
                    dialog.focusInput(smsPhoneEdt);
                }
                break;
        }
        // Written last so that the copy checks above compare against the previous tab.
        currentTab = targetTab;
    }

    /**
     * 已选中 = #FF4F5B
     * 未选中 = #DE000000
     */
    public static void setTabTextColors(LoginDialog dialog, String colorOne, String colorTwo, String colorThree, String colorFour) {
        TextView firstLoginText = dialog.findViewById(Res.id("thee_ope_account_id_tv_first"));
        TextView secondLoginText = dialog.findViewById(Res.id("thee_ope_account_id_tv_second"));
        TextView thirdLoginText = dialog.findViewById(Res.id("thee_ope_account_id_tv_third"));
        TextView testLoginText = dialog.findViewById(Res.id("thee_ope_account_id_tv_test"));
        firstLoginText.setTextColor(Color.parseColor(colorOne));
        secondLoginText.setTextColor(Color.parseColor(colorTwo));
        thirdLoginText.setTextColor(Color.parseColor(colorThree));
        testLoginText.setTextColor(Color.parseColor(colorFour));

        firstLoginText.setTypeface(null, Typeface.NORMAL);
        secondLoginText.setTypeface(null, Typeface.NORMAL);
        thirdLoginText.setTypeface(null, Typeface.NORMAL);
        testLoginText.setTypeface(null, Typeface.NORMAL);
        if (colorOne.equals("#FF4F5B")) {
            firstLoginText.setTypeface(null, Typeface.BOLD);
        } else if (colorTwo.equals("#FF4F5B")) {
            secondLoginText.setTypeface(null, Typeface.BOLD);
        } else if (colorThree.equals("#FF4F5B")) {
            thirdLoginText.setTypeface(null, Typeface.BOLD);
        } else if (colorFour.equals("#FF4F5B")) {
            testLoginText.setTypeface(null, Typeface.BOLD);
        }
    }
}
