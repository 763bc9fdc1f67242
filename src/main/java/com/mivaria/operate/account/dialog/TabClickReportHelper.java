/*
 * Maps the login tab keys "onekey", "phone" and "password" to localized labels and stores them in
 * the shared static fields of EventId.EventAttribute. setTitleLabel fills defaultLoginType and
 * setSubtitleLabel fills currentLoginType. reportTabClick sends a click report and then moves
 * currentLoginType to the clicked tab. Keys outside those three, such as "test", leave every field
 * unchanged.
 */
package com.mivaria.operate.account.dialog;

import android.text.TextUtils;

import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;

/**
 * 负责登录弹窗Tab相关的事件上报属性设置
 */
class TabClickReportHelper {

    /**
     * Sets defaultLoginType back to the app-login label, whatever tab list is in use.
     */
    public static void resetTabLabel() {
        EventId.EventAttribute.defaultLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
    }

    /**
     * When selectedTab is empty or not offered, the label falls back in priority order: onekey,
     * then phone, then password. For example, selectedTab "quick" with tabs [phone, password]
     * yields the phone label. If none of the three is offered, defaultLoginType keeps its previous
     * value.
     */
    public static void setTitleLabel(String selectedTab, ArrayList<String> supportedTabs) {
        if (TextUtils.isEmpty(selectedTab) || !supportedTabs.contains(selectedTab)) {
            if (supportedTabs.contains("onekey")) {
                EventId.EventAttribute.defaultLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
            } else if (supportedTabs.contains("phone")) {
                EventId.EventAttribute.defaultLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
            } else if (supportedTabs.contains("password")) {
                EventId.EventAttribute.defaultLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
            }
        } else {
            switch (selectedTab) {
                case "onekey":
                    EventId.EventAttribute.defaultLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                    break;
                case "phone":
                    EventId.EventAttribute.defaultLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                    break;
                case "password":
                    EventId.EventAttribute.defaultLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                    break;
            }
        }
    }

    /**
     * A non-empty loginType wins outright and is mapped without checking supportedTabs. Only when
     * loginType is empty does the selectedTab rule of setTitleLabel apply, here writing
     * currentLoginType instead.
     */
    public static void setSubtitleLabel(String selectedTab, ArrayList<String> supportedTabs, String loginType) {
        if (TextUtils.isEmpty(loginType)) {
            if (TextUtils.isEmpty(selectedTab) || !supportedTabs.contains(selectedTab)) {
                if (supportedTabs.contains("onekey")) {
                    EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                } else if (supportedTabs.contains("phone")) {
                    EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                } else if (supportedTabs.contains("password")) {
                    EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                }
            } else {
                switch (selectedTab) {
                    case "onekey":
                        EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                        break;
                    case "phone":
                        EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                        break;
                    case "password":
                        EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                        break;
                }
            }
        } else {
            // An unknown loginType matches no case, so currentLoginType keeps whatever it held
            // before.
            switch (loginType) {
                case "onekey":
                    EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                    break;
                case "phone":
                    EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                    break;
                case "password":
                    EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                    break;
            }
        }
    }

    /**
     * reportClick runs before currentLoginType is updated, so anything it reads from
     * currentLoginType still holds the previous tab. clickElement holds the tapped tab's label
     * with "tab" appended.
     */
    public static void reportTabClick(String tabName) {
        // tabName comes from supportedTabs in TabHelper's click handlers. A key not matched here
        // sends no report at all.
        switch (tabName) {
            case "onekey":
                EventId.EventAttribute.clickElement = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login")) + "tab";
                EventReport.reportClick();
                EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                break;
            case "phone":
                EventId.EventAttribute.clickElement = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login")) + "tab";
                EventReport.reportClick();
                EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                break;
            case "password":
                EventId.EventAttribute.clickElement = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw")) + "tab";
                EventReport.reportClick();
                EventId.EventAttribute.currentLoginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                break;
        }
    }
}
