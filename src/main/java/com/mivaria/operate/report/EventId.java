/*
 * Holds the event names and a set of mutable static attributes. The UI writes the attributes, then
 * calls an EventReport method, which reads them when it builds the event's JSON. The fields are
 * unsynchronized and EventReport never clears them, so a value stays until overwritten and a later
 * report may carry one set for an earlier event.
 */
package com.mivaria.operate.report;

/**
 * Names of the events the SDK reports, and the attributes that the UI sets just before it
 * reports one (shared statics: each report reads the latest values).
 */
public class EventId {

    /**
     * These values are the names sent to the server as "event", and they may differ from the Java
     * name: LOGIN_ENTITY_CHANGED is sent as "account_change".
     */
    public static final String LOGIN_DIALOG_CLICK = "login_popup_click";
    public static final String LOGIN_ENTRY = "login_entry";
    public static final String LOGIN_SUCCESS = "login_success";
    public static final String LOGIN_ENTITY_CHANGED = "account_change";
    public static final String POLICY_CLICK = "policy_popup_click";
    public static final String POLICY_UPGRADE_CLICK = "policy_update_popup_click";
    public static final String EXIT_POP_SHOW = "exit_popup_exposure";
    public static final String EXIT_POP_CLICK = "exit_popup_click";
    public static final String UPDATE_DIALOG_SHOW = "update_popup_exposure";
    public static final String UPDATE_DIALOG_CLICK = "update_popup_click";
    public static final String UPDATE_CLICK = "update_click";
    public static final String CLICK = "element_click";
    public static final String SHOW = "page_exposure";
    public static final String BALL_CLICK = "float_window_click";
    public static final String RED_DOT_FETCHED = "red_dot_show";
    public static final String COUPON_SHOW = "coupon_popup_exposure";
    public static final String COUPON_GET = "coupon_popup_click";
    public static final String APK_DOWNLOADED = "download_app_success";
    public static final String VENDING_INSTALLED = "install_app_success";

    /**
     * String attributes start empty, and EventReport.attrs drops empty strings, so an attribute
     * nobody set is left out of the report instead of being sent as "".
     */
    public static class EventAttribute {
        public static String accountChangeEntrance = "";
        public static String autoLoginEventId = "";
        public static String buttonText = "";
        public static String clickAction = "";
        public static String clickElement = "";
        public static String clickLabel = "";
        public static String clickSource = "";
        public static String couponButtonText = "";
        public static String couponIds = "";
        public static String couponPopFrom = "";
        public static String currentLoginType = "";
        public static String defaultLoginType = "";
        public static String downloadReferrer = "";
        public static String downloadSource = "";
        public static String elementName = "";
        /**
         * eventName is the event sent by the generic EventReport.report() and eventId is one of
         * its attributes; while eventName is empty that report sends nothing.
         */
        public static String eventId = "";
        public static String eventName = "";
        public static String exitPopAction = "";
        public static String exitPopButton = "";
        public static String exitPopId = "";
        public static String exitPopTitle = "";
        public static String loginAccountEntrance = "";
        public static String loginDialogAction = "";
        public static String loginDialogType = "";
        public static String loginEntrance = "";
        public static String loginEntry = "";
        public static String loginEventId = "";
        public static String loginMethod = "";
        /**
         * pageId is shared by report() and reportShow().
         */
        public static String pageId = "";
        public static String policyAction = "";
        public static String policyDefaultLoginEventId = "";
        public static String policyEventId = "";
        public static String redDotText = "";
        /**
         * referrer goes into reportExposure, reportShow and reportClick, so a value set for one of
         * them also shows up in the others.
         */
        public static String referrer = "";
        public static String referrerStatus = "";
        public static String storagePermissionEventId = "";
        public static String storageStatus = "";
        public static String updateItemType = "";
        public static String updateType = "";
        public static String vendingAppFrom = "";
        /**
         * vendingDownloadFrom is sent as "vending_from" by the exit-pop click and as "from" by the
         * apk-download report.
         */
        public static String vendingDownloadFrom = "";
        public static String vendingFrom = "";
        /**
         * The numeric attributes are never dropped by attrs: unset, they are sent as 0, so
         * reportBallClick without a start time sends start_time 0.
         */
        public static int couponNum;
        public static long startTimeMillis;
        public static long durationMillis;
    }
}
