/*
 * Builds JSON payloads for analytics events about click schemes, download and install popups,
 * floating layers, cards, recall offers and the speed-up feature, then hands each one to the
 * provider's reportEvent, or to a Tracker event for installs. Values come from three places: the
 * current scheme held by GameTool's clicker, the static strings in ImplEventId.EventAttribute that
 * callers set beforehand, and localized strings looked up by resource name through Res and DLLRes.
 * fillSchemeAttributes is the shared helper that writes source, previous and current scheme
 * details into a given JSONObject for the float-window and interface click reports. Several
 * methods catch JSON errors, so a failed payload build is dropped or sent partly filled instead of
 * being thrown.
 */
package com.mivaria.operate.impl.report;

import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.EventClickerProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.message.review.DownloadHandler;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the class keeps no state apart from the shared cycleCount counter.
 */
@Deprecated
public class ImplEventReport {
    public static final String KEY_REFERRER = "referrer";

    public static final String KEY_ELEMENT_NAME = "element_name";
    public static final String KEY_ITEM_TYPE = "item_type";

    /**
     * Only reportFloatWindowClick reads this, sending it as cycle_count when runDuration is
     * positive. Nothing in this class changes it, so callers must set it before that report.
     */
    public static int cycleCount = 0;

    /**
     * Sends linker_scheme_execute only when the current scheme exists and has a positive id. Every
     * exception is swallowed, including a null anywhere in the lookup chain or a failed number
     * parse, so in those cases the event is silently dropped.
     */
    public static void reportSchemeExecute() {
        try {
            Scheme scheme = GameTool.getInstance().getClicker().getSchemeHolder().getCurrentScheme();
            if (scheme != null && scheme.id > 0) {
                JSONObject object = new JSONObject();

                object.put("item_name", scheme.displayName);//脚本名称
                object.put("item_id", scheme.id);//脚本ID

                // Duration is added only for record schemes that have duration text; click schemes
                // never carry a duration key.
                if (scheme.type == EventClickerProvider.TYPE_RECORD && !TextUtils.isEmpty(scheme.singleDuration)) {
                    String time = scheme.singleDuration;
                    // The prefix is removed before splitting, so that its separator does not add a
                    // fourth part and force the duration to 0.
                    if (time.contains("\u5355\u6b21:")) {
                        time = time.replace("单次:", "");
                    }

                    //计算总秒数
                    String[] split = time.split(":");
                    // Every non-digit is stripped so that spaces or labels around each number do
                    // not break parseInt; a part that ends up empty is skipped below.
                    for (int i = 0; i < split.length; i++) {
                        split[i] = split[i].replaceAll("\\D", "");
                    }

                    int seconds = 0;
                    // Only the exact hours:minutes:seconds shape counts. For example, 01:02:03
                    // gives 1*3600 + 2*60 + 3 = 3723, while 05:30 has two parts and reports
                    // duration 0.
                    if (split.length == 3) {
                        if (!TextUtils.isEmpty(split[0])) {
                            //时
                            seconds += Integer.parseInt(split[0]) * 60 * 60;
                        }
                        if (!TextUtils.isEmpty(split[1])) {
                            //分
                            seconds += Integer.parseInt(split[1]) * 60;
                        }
                        if (!TextUtils.isEmpty(split[2])) {
                            //秒
                            seconds += Integer.parseInt(split[2]);
                        }
                    }
                    object.put("duration", seconds);//秒数
                }
                //去除长按滑动的点事件
                if (scheme.type == EventClickerProvider.TYPE_RECORD) {
                    // Record schemes count only touch events of type 1, so spots of types 1, 1 and
                    // 2 report 2. Click schemes report every spot.
                    int count = 0;
                    for (TouchEvent info : scheme.spots) {
                        if (info.type == 1) {
                            count++;
                        }
                    }
                    object.put("points_namber", count);//点数量
                } else {
                    object.put("points_namber", scheme.spots.size());//点数量
                }
                // TYPE_CLICK gets the click label, and any other type gets the record label.
                object.put("element_content", DLLRes.getString(Res.string(scheme.type == EventClickerProvider.TYPE_CLICK
                        ? "thee_ope_event_clicker_str_click" : "thee_ope_event_clicker_str_record")));

                int timeStrategy = scheme.timeStrategy;
                // timeStrategy 1 picks the execute label and 2 the timed-execute label. Any other
                // value, including 0, falls through to the countdown label.
                String str = DLLRes.getString(timeStrategy == 1
                        ? Res.string("thee_ope_event_clicker_str_execute") :
                        Res.string(timeStrategy == 2 ?
                                "thee_ope_event_clicker_str_timed_execute" : "thee_ope_event_clicker_str_countdown_execute"));
                object.put(KEY_ELEMENT_NAME, str);
                DLLImplApk.singleton().getProvider().reportEvent("linker_scheme_execute", object.toString());
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Reads both referrer and popupElementName from EventAttribute, so callers must set them
     * first. A JSON failure is only printed, and the event still goes out with whatever keys were
     * added.
     */
    public static void reportDownloadPopupClick() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_REFERRER, ImplEventId.EventAttribute.referrer);
            object.put(KEY_ELEMENT_NAME, ImplEventId.EventAttribute.popupElementName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.DOWNLOAD_APP_POPUP_CLICK, object.toString());
    }

    /**
     * Sends the same shared referrer as the click report, but no element name.
     */
    public static void reportDownloadPopupExposure() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_REFERRER, ImplEventId.EventAttribute.referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.DOWNLOAD_APP_POPUP_EXPOSURE, object.toString());
    }

    /**
     * Unlike reportInstallSuccess, this sends even when the shared referrer is empty.
     */
    public static void reportDownloadSuccess() {
        String params = new DLLJson()
                .put(KEY_REFERRER, (Object) ImplEventId.EventAttribute.referrer)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("download_app_success", params);
    }

    public static void reportInstallSuccess() {
        // The tracker event is taken before the referrer is checked. When the referrer is empty or
        // null, the event is never committed, so no install report goes out.
        TrackEvent event = Tracker.take(ImplEventId.INSTALL_APP_SUCCESS);
        String referrer = ImplEventId.EventAttribute.referrer;
        if (!TextUtils.isEmpty(referrer)) {
            event.put(KEY_REFERRER, referrer);
            event.commit();
        }
    }

    /**
     * The current page is always the fixed multi-recommend label; nothing from the caller is
     * added.
     */
    public static void reportMultiRecommendExposure() {
        String params = new DLLJson()
                .put("current_page", (Object) DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_recommend")))
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", params);
    }

    public static void reportAcceleratorExecute() {
        // Only the speed-up config is null-checked; the config model itself is dereferenced directly.
        SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        // Nothing is sent without a speed-up config. The item type is the speed-up label when
        // isSpeedUp is true, otherwise the speed-down label, and the referrer comes from the
        // shared speedupReferrer.
        if (config != null) {
            String params = new DLLJson()
                    .put(KEY_ELEMENT_NAME, config.name)
                    .put(KEY_REFERRER, (Object) ImplEventId.EventAttribute.speedupReferrer)
                    .put(KEY_ITEM_TYPE, (Object) DLLRes.getString(Res.string(config.isSpeedUp
                            ? "thee_ope_event_str_speed_up"
                            : "thee_ope_event_str_speed_down")))
                    .toString();
            DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.ACCELERATOR_EXECUTE, params);
        }
    }

    /**
     * Sends only the shared minimalismElementName, so the caller must set it before this call.
     */
    public static void reportMinimalismClick() {
        String params = new DLLJson()
                .put(KEY_ELEMENT_NAME, (Object) ImplEventId.EventAttribute.minimalismElementName)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.ACCELERATOR_MINIMALISM_CLICK, params);
    }

    /**
     * Uses the fixed general download label as the referrer instead of the shared
     * EventAttribute.referrer that reportDownloadPopupExposure reads.
     */
    public static void reportGeneralDownloadPopupExposure() {
        String params = new DLLJson()
                .put(KEY_REFERRER, (Object) DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general")))
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.DOWNLOAD_APP_POPUP_EXPOSURE, params);
    }

    /**
     * Always sends linker_ifloat_window_click, with the label for stringRes and a referrer of the
     * list-mode or select-mode label. Scheme attributes, duration, point count and is_share are
     * added only when a scheme is current. is_share is false when shareCode is empty, null, the
     * text null or the fallback marker, and true for any other code. Only JSONException is caught,
     * so other exceptions reach the caller.
     */
    public static void reportFloatWindowClick(int stringRes, long runDuration) {
        String elementName = DLLRes.getString(stringRes);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("element_name", elementName);
            jsonObject.put("referrer", DLLRes.getString(Res.string(GameTool.getInstance().getClicker().isSchemeListMode()
                    ? "thee_ope_event_clicker_str_scheme_list"
                    : "thee_ope_event_clicker_str_scheme_select")));
            Scheme scheme = GameTool.getInstance().getClicker().getSchemeHolder().getCurrentScheme();
            if (scheme != null) {
                fillSchemeAttributes(jsonObject, scheme);
                // Uses the same duration rule as reportSchemeExecute: three colon-separated parts
                // after stripping non-digits, otherwise 0.
                if (scheme.type == EventClickerProvider.TYPE_RECORD && !TextUtils.isEmpty(scheme.singleDuration)) {
                    String time = scheme.singleDuration;
                    if (time.contains("\u5355\u6b21:")) {
                        time = time.replace("单次:", "");
                    }

                    //计算总秒数
                    String[] split = time.split(":");
                    for (int i = 0; i < split.length; i++) {
                        split[i] = split[i].replaceAll("\\D", "");
                    }

                    int seconds = 0;
                    if (split.length == 3) {
                        if (!TextUtils.isEmpty(split[0])) {
                            //时
                            seconds += Integer.parseInt(split[0]) * 60 * 60;
                        }
                        if (!TextUtils.isEmpty(split[1])) {
                            //分
                            seconds += Integer.parseInt(split[1]) * 60;
                        }
                        if (!TextUtils.isEmpty(split[2])) {
                            //秒
                            seconds += Integer.parseInt(split[2]);
                        }
                    }
                    jsonObject.put("duration", seconds);//秒数
                }
                //去除长按滑动的点事件
                if (scheme.type == EventClickerProvider.TYPE_RECORD) {
                    int count = 0;
                    for (TouchEvent info : scheme.spots) {
                        if (info.type == 1) {
                            count++;
                        }
                    }
                    jsonObject.put("points_namber", count);//点数量
                } else {
                    jsonObject.put("points_namber", scheme.spots.size());//点数量
                }
                //是否分享
                jsonObject.put("is_share", !(TextUtils.isEmpty(scheme.shareCode) || "share_code_fallback".equals(scheme.shareCode) || "null".equals(scheme.shareCode)));

                //循环执行参数
                if (runDuration > 0) {
                    // Loop data goes out only for a positive runDuration. The overload without a
                    // duration passes 0, so its events never include run_duration or cycle_count.
                    jsonObject.put("run_duration", runDuration);
                    jsonObject.put("cycle_count", cycleCount);
                }
            }
            DLLImplApk.singleton().getProvider().reportEvent("linker_ifloat_window_click", jsonObject.toString());
        } catch (JSONException ignore) {
        }
    }

    /**
     * For high-speed downloads, the referrer is the high-speed label formatted with source and
     * executable as arguments. Otherwise the general label is used and both arguments are ignored.
     */
    public static void reportDownloadSuccess(boolean advEnable, String source, String executable) {
        String referrer;
        if (advEnable) {
            referrer = DLLRes.getString(Res.string("thee_ope_impl_event_download_type_high_speed"), new Object[]{source, executable});
        } else {
            referrer = DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general"));
        }
        String params = new DLLJson()
                .put(KEY_REFERRER, (Object) referrer)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("download_app_success", params);
    }

    /**
     * The page is fixed to the multi-recommend label; only the element name comes from the caller.
     */
    public static void reportMultiRecommendClick(String elementName) {
        String params = new DLLJson()
                .put("current_page", (Object) DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_recommend")))
                .put(KEY_ELEMENT_NAME, (Object) elementName)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", params);
    }

    public static void reportGeneralDownloadPopupClick(String elementName) {
        String params = new DLLJson()
                .put(KEY_REFERRER, (Object) DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general")))
                .put(KEY_ELEMENT_NAME, (Object) elementName)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(ImplEventId.DOWNLOAD_APP_POPUP_CLICK, params);
    }

    /**
     * Starts from a JSONObject that DLLJson builds from key, then adds the scheme attributes. With
     * no current scheme, nothing is sent.
     */
    public static void reportInterfaceClick(String key) {
        JSONObject jsonObject = new DLLJson(key).toJSONObject();
        Scheme scheme = GameTool.getInstance().getClicker().getSchemeHolder().getCurrentScheme();
        if (scheme != null) {
            fillSchemeAttributes(jsonObject, scheme);
            DLLImplApk.singleton().getProvider().reportEvent("linker_interface_click", jsonObject.toString());
        }
    }

    /**
     * Passing 0 as runDuration leaves out the loop fields.
     */
    public static void reportFloatWindowClick(int stringRes) {
        reportFloatWindowClick(stringRes, 0);
    }

    /**
     * Unlike the no-argument overload, this always commits, even with an empty label. The event
     * name is the same text as INSTALL_APP_SUCCESS, written out.
     */
    public static void reportInstallSuccess(boolean advEnable, String source, String executable) {
        TrackEvent event = Tracker.take("install_app_success");
        String referrer;
        if (advEnable) {
            referrer = DLLRes.getString(Res.string("thee_ope_impl_event_download_type_high_speed"), new Object[]{source, executable});
        } else {
            referrer = DLLRes.getString(Res.string("thee_ope_impl_event_download_type_general"));
        }
        event.put(KEY_REFERRER, referrer);
        event.commit();
    }

    /**
     * isDownLoadCompleted has three states: true and false pick the completed or not-downloaded
     * label, and null leaves result null for putOpt.
     */
    public static void reportFloatingLayerExposure(String currentPage, Boolean isDownLoadCompleted, String itemId) {
        String result = null;
        if (isDownLoadCompleted != null) {
            if (isDownLoadCompleted) {
                result = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_download_completed"));
            } else {
                result = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_not_download"));
            }
        }

        // The installed state comes from DownloadHandler.hasRouteApps at call time, not from a
        // parameter.
        String installedResult = DLLRes.getString(DownloadHandler.hasRouteApps() ? Res.string("thee_ope_impl_event_exposure_installed") :
                Res.string("thee_ope_impl_event_exposure_un_install"));

        // The current page goes through put, while the optional values go through putOpt.
        String params = new DLLJson()
                .put("current_page", (Object) currentPage)
                .putOpt("additional_information", result)
                .putOpt("additional_information_2", installedResult)
                .putOpt("item_id", itemId)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_exposure", params);
    }

    /**
     * Uses the same three-state download label and installed lookup as
     * reportFloatingLayerExposure, plus the caller's element name.
     */
    public static void reportFloatingLayerClick(String currentPage, String elementName, Boolean isDownLoadCompleted, String itemId) {
        String result = null;
        if (isDownLoadCompleted != null) {
            if (isDownLoadCompleted) {
                result = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_download_completed"));
            } else {
                result = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_not_download"));
            }
        }

        String installedResult = DLLRes.getString(DownloadHandler.hasRouteApps() ? Res.string("thee_ope_impl_event_exposure_installed") :
                Res.string("thee_ope_impl_event_exposure_un_install"));

        String params = new DLLJson()
                .put("current_page", (Object) currentPage)
                .putOpt("item_id", itemId)
                .put(KEY_ELEMENT_NAME, (Object) elementName)
                .putOpt("additional_information", result)
                .putOpt("additional_information_2", installedResult)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("floating_layer_click", params);
    }

    /**
     * Same labels as the floating-layer reports, but itemId goes through put rather than putOpt.
     */
    public static void reportCardExposure(Boolean isDownLoaded, String itemId) {
        String result = null;
        if (isDownLoaded != null) {
            if (isDownLoaded) {
                result = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_download_completed"));
            } else {
                result = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_not_download"));
            }
        }

        String installedResult = DLLRes.getString(DownloadHandler.hasRouteApps() ? Res.string("thee_ope_impl_event_exposure_installed") :
                Res.string("thee_ope_impl_event_exposure_un_install"));

        String params = new DLLJson()
                .put("item_id", (Object) itemId)
                .putOpt("additional_information", result)
                .putOpt("additional_information_2", installedResult)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent("card_exposure", params);
    }

    /**
     * Builds one recall-floater payload for any event name the caller supplies.
     */
    public static void reportRecallFloater(int failureCode, int reward, String value, String eventId, boolean elementOrModuleName) {
        String result = "";
        // failureCode 1 picks the limited-time label and 2 the back-gift label; any other code
        // leaves an empty string.
        if (failureCode == 1) {
            result = DLLRes.getString(Res.string("thee_ope_recall_floater_limited_time_privilege"));
        } else if (failureCode == 2) {
            result = DLLRes.getString(Res.string("thee_ope_recall_floater_back_gift"));
        }

        String rewardResult;
        // A positive reward picks the to-be-claimed label, and zero or negative picks the
        // not-to-claim label.
        if (reward > 0) {
            rewardResult = DLLRes.getString(Res.string("thee_ope_recall_floater_to_be_claimed"));
        } else {
            rewardResult = DLLRes.getString(Res.string("thee_ope_recall_floater_no_to_claimed"));
        }

        String currentPageParam;
        // The flag only chooses which key, module_name or current_page, carries the fixed page
        // label.
        if (elementOrModuleName) {
            currentPageParam = "module_name";
        } else {
            currentPageParam = "current_page";
        }

        String params = new DLLJson()
                .put(currentPageParam, (Object) DLLRes.getString(Res.string("thee_ope_recall_floater_bigR_rebate")))
                .putOpt(KEY_ELEMENT_NAME, value)
                .putOpt("additional_information", result)
                .putOpt("additional_information_2", rewardResult)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(eventId, params);
    }

    /**
     * item_id is always an empty string. The other three values come straight from the caller, and
     * the page is fixed to the welfare label.
     */
    public static void reportRecallWelfare(String additional_information, String additional_information_2, String element_name, String eventId) {
        String su = new DLLJson()
                .put("current_page", (Object) DLLRes.getString(Res.string("thee_ope_recall_report_welfare")))
                .put("item_id", (Object) "")
                .putOpt(KEY_ELEMENT_NAME, element_name)
                .putOpt("additional_information", additional_information)
                .putOpt("additional_information_2", additional_information_2)
                .toString();
        DLLImplApk.singleton().getProvider().reportEvent(eventId, su);
    }

    /**
     * Writes source, previous and current scheme fields into props in place and returns nothing. A
     * level of 0 blanks the source id, name and type, and ids of 0 for previous_item_id and
     * item_id are sent as empty strings. For example, level 3 with prevSchemeType 2 gives a
     * previous type formatted with 2 and a current type formatted with 3.
     */
    public static void fillSchemeAttributes(JSONObject props, Scheme scheme) {
        try {
            props.put("element_content", DLLRes.getString(Res.string(scheme.type == EventClickerProvider.TYPE_CLICK
                    ? "thee_ope_event_clicker_str_click" : "thee_ope_event_clicker_str_record")));//脚本类型

            boolean firstExec = scheme.level == 0;

            //来源id
            props.put("source_item_id", firstExec ? "" : scheme.sourceSchemeId);
            //来源名
            props.put("source_item_name", firstExec ? "" : scheme.sourceSchemeName);
            //来源类型
            String sourceType = "";
            // For level 0, sourceType is set to 0 but written as blank. The 0 matters only as the
            // fallback for previous_item_type when prevSchemeType is not 0, 1 or 2.
            if (firstExec) {
                sourceType = "0";
            } else {
                // For levels other than 0, a source type other than 1 or 2 leaves sourceType
                // empty.
                int level = scheme.sourceSchemeType;
                if (level == 1) {
                    sourceType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_official_generated"));
                } else if (level == 2) {
                    sourceType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_user_generated"));
                }
            }
            // This blank-for-level-0 rule is why the 0 above never appears as source_item_type.
            props.put("source_item_type", firstExec ? "" : sourceType);

            //前置id
            props.put("previous_item_id", scheme.prevSchemeId == 0 ? "" : scheme.prevSchemeId);
            //前置名
            props.put("previous_item_name", scheme.prevSchemeName);
            //前置类型，其他取值时沿用来源类型
            String previousScriptType = sourceType;
            // The previous type starts as sourceType. Values 1, 2 and 0 replace it, and any other
            // value keeps it.
            int level = scheme.prevSchemeType;
            if (level == 1) {
                previousScriptType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_official_generated"));
            } else if (level == 2) {
                // drawLevel is one below the current level. At 1 or below it falls back to the
                // user-generated label, so level 1 gives 0 and the plain label.
                int drawLevel = scheme.level - 1;
                if (drawLevel > 0) {
                    previousScriptType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_level_scheme"), new Object[]{drawLevel});
                } else {
                    previousScriptType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_user_generated"));
                }
            } else if (level == 0) {
                previousScriptType = "";
            }
            props.put("previous_item_type", previousScriptType);

            //当前id
            props.put("item_id", scheme.id != 0 ? scheme.id : "");
            //当前脚本名称
            props.put("item_name", scheme.displayName);

            //当前脚本类型
            String currentScriptType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_user_generated"));
            // The current type defaults to user-generated; any positive level replaces it with the
            // level label formatted with that level.
            if (scheme.level > 0) {
                currentScriptType = DLLRes.getString(Res.string("thee_ope_event_clicker_str_level_scheme"), new Object[]{scheme.level});
            }
            props.put("item_type", currentScriptType);
        } catch (JSONException ignore) {
        }
    }
}
