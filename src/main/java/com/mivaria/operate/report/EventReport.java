/*
 * Sends user-visible events to the server's log-event endpoint as an event name plus a JSON text
 * of attributes, merged with the common parameters. Most named methods read EventId.EventAttribute
 * values the UI set just before and build the JSON through attrs, which drops null and
 * empty-string values. Every method ends in send, which drops the event when its name is empty.
 */
package com.mivaria.operate.report;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId.EventAttribute;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports user-visible events to the server ({@code log-event}: event name and a JSON of its
 * attributes, with the common parameters). Each named report reads the EventAttribute values the
 * UI set just before it.
 */
public class EventReport {

    public static final String KEY_EVENT = "event";
    public static final String KEY_DATA = "data";

    /** Sends one event; nothing is sent before the SDK has a context. */
    public static void send(String event, JSONObject data) {
        // An empty event name is dropped as well, which matters for report(), whose name comes
        // from a shared attribute.
        if (TextUtils.isEmpty(event) || !OperateProvider.getInstance().isContextReady()) {
            return;
        }
        AlLog.v("[EVENT] %s %s", event, data);
        // The event name and the attribute JSON are written into the common parameter map under
        // "event" and "data", replacing any keys of the same name; null data is sent as "{}".
        ChainedMap<String, String> params = OperateProvider.getInstance().getParams();
        params.put(KEY_EVENT, event);
        params.put(KEY_DATA, data == null ? "{}" : data.toString());
        Request.post().api(ApiProvider.buildApi("log-event")).body(params).commit();
    }

    /** Attributes as key/value pairs; empty values are left out. */
    public static JSONObject attrs(Object... pairs) {
        JSONObject json = new JSONObject();
        // Pairs are read as (key, value); a trailing key without a value is ignored. Example:
        // attrs("a", "", "b", 2, "c") gives {"b":2}. Keys go through String.valueOf, and a put
        // that JSONObject refuses is skipped without error.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v == null || (v instanceof String && TextUtils.isEmpty((String) v))) {
                continue;
            }
            try {
                json.put(String.valueOf(pairs[i]), v);
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    /**
     * Sends the event with empty attributes, the same as report(String) and reportEvent(String).
     */
    public static void onEvent(String eventId) {
        send(eventId, new JSONObject());
    }

    public static void report() {
        // Both the event name and its attributes come from shared attributes, so this sends
        // whatever page and event the UI set last.
        send(EventAttribute.eventName, attrs("page_id", EventAttribute.pageId, "event_id", EventAttribute.eventId));
    }

    public static void report(String eventId) {
        send(eventId, new JSONObject());
    }

    /** An event whose attributes come as a JSON text (from the impl). */
    public static void report(String event, String extra) {
        reportEvent(event, extra);
    }

    public static void reportEvent(String event) {
        send(event, new JSONObject());
    }

    /**
     * A JSON text is parsed as-is, an empty text becomes {}, and anything that fails to parse,
     * such as "abc" or "[1]", is sent as {"extra": text}.
     */
    public static void reportEvent(String event, String json) {
        JSONObject data;
        try {
            data = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            data = attrs("extra", json);
        }
        send(event, data);
    }

    public static void reportExposure(String event) {
        // Only the shared referrer goes with an exposure event; an empty referrer gives empty
        // attributes.
        send(event, attrs("referrer", EventAttribute.referrer));
    }

    public static void reportShow() {
        send(EventId.SHOW, attrs("page_id", EventAttribute.pageId, "element_name", EventAttribute.elementName,
                "referrer", EventAttribute.referrer));
    }

    public static void reportClick() {
        // The element name here comes from clickElement, not from elementName, which only
        // reportShow uses.
        send(EventId.CLICK, attrs("element_name", EventAttribute.clickElement, "label", EventAttribute.clickLabel,
                "action", EventAttribute.clickAction, "source", EventAttribute.clickSource,
                "button_text", EventAttribute.buttonText, "referrer", EventAttribute.referrer,
                "referrer_status", EventAttribute.referrerStatus));
    }

    public static void reportLoginDialogClick() {
        // This dialog report also takes its element name from clickElement, so it shares that
        // value with reportClick.
        send(EventId.LOGIN_DIALOG_CLICK, attrs("dialog_type", EventAttribute.loginDialogType,
                "action", EventAttribute.loginDialogAction, "element_name", EventAttribute.clickElement,
                "current_login_type", EventAttribute.currentLoginType,
                "default_login_type", EventAttribute.defaultLoginType));
    }

    public static void reportLoginEntry() {
        send(EventId.LOGIN_ENTRY, attrs("entry", EventAttribute.loginEntry, "entrance", EventAttribute.loginEntrance));
    }

    public static void reportLoginSuccess() {
        send(EventId.LOGIN_SUCCESS, attrs("login_method", EventAttribute.loginMethod,
                "event_id", EventAttribute.loginEventId, "auto_login", EventAttribute.autoLoginEventId,
                "policy", EventAttribute.policyEventId, "policy_default", EventAttribute.policyDefaultLoginEventId));
    }

    public static void onLoginEntityChanged() {
        send(EventId.LOGIN_ENTITY_CHANGED, attrs("entrance", EventAttribute.accountChangeEntrance,
                "account_entrance", EventAttribute.loginAccountEntrance, "referrer_status", EventAttribute.referrerStatus));
    }

    public static void reportPolicyClick(String eventTag) {
        // The tag is passed in rather than read from the attributes, and it is left out when empty
        // like any other value.
        send(EventId.POLICY_CLICK, attrs("tag", eventTag, "action", EventAttribute.policyAction));
    }

    public static void reportUpgradeClick(String action) {
        send(EventId.POLICY_UPGRADE_CLICK, attrs("action", action));
    }

    public static void reportExitPopShow() {
        send(EventId.EXIT_POP_SHOW, attrs("id", EventAttribute.exitPopId, "title", EventAttribute.exitPopTitle));
    }

    public static void reportExitPopClick() {
        send(EventId.EXIT_POP_CLICK, attrs("id", EventAttribute.exitPopId, "title", EventAttribute.exitPopTitle,
                "button", EventAttribute.exitPopButton, "action", EventAttribute.exitPopAction,
                "vending_from", EventAttribute.vendingDownloadFrom));
    }

    public static void updateDialogShow() {
        send(EventId.UPDATE_DIALOG_SHOW, attrs("update_type", EventAttribute.updateType));
    }

    public static void updateDialogClick() {
        send(EventId.UPDATE_DIALOG_CLICK, attrs("update_type", EventAttribute.updateType,
                "label", EventAttribute.clickLabel));
    }

    public static void reportUpdateClick() {
        send(EventId.UPDATE_CLICK, attrs("label", EventAttribute.clickLabel,
                "item_type", EventAttribute.updateItemType, "update_type", EventAttribute.updateType));
    }

    public static void reportBallClick() {
        // Start time and duration are longs and always included, even when zero.
        send(EventId.BALL_CLICK, attrs("red_dot", EventAttribute.redDotText,
                "start_time", EventAttribute.startTimeMillis, "duration", EventAttribute.durationMillis));
    }

    public static void onRedDotFetched() {
        send(EventId.RED_DOT_FETCHED, attrs("text", EventAttribute.redDotText));
    }

    public static void reportCouponShow() {
        // couponNum is always sent, even as 0, while empty coupon ids and source are left out.
        send(EventId.COUPON_SHOW, attrs("coupon_ids", EventAttribute.couponIds,
                "coupon_num", EventAttribute.couponNum, "from", EventAttribute.couponPopFrom));
    }

    public static void reportCouponGet() {
        send(EventId.COUPON_GET, attrs("coupon_ids", EventAttribute.couponIds,
                "coupon_num", EventAttribute.couponNum, "button_text", EventAttribute.couponButtonText,
                "from", EventAttribute.couponPopFrom));
    }

    public static void reportApkDownloaded() {
        // The download source and referrer are attributes of their own, separate from the page
        // referrer that reportShow and reportClick send.
        send(EventId.APK_DOWNLOADED, attrs("source", EventAttribute.downloadSource,
                "referrer", EventAttribute.downloadReferrer, "from", EventAttribute.vendingDownloadFrom));
    }

    public static void reportVendingInstalled() {
        // The storage status and the storage-permission event id that go with the install report
        // are read from the shared attributes, like its other values.
        send(EventId.VENDING_INSTALLED, attrs("from", EventAttribute.vendingAppFrom,
                "vending_from", EventAttribute.vendingFrom, "storage", EventAttribute.storageStatus,
                "storage_event", EventAttribute.storagePermissionEventId));
    }
}
