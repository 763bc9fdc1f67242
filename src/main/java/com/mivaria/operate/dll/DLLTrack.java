/*
 * Collects the fields of one tracking event for a DLL loading step and sends them to the tracking
 * API. A factory method per step stamps the event name, the shared track id and the start time.
 * Callers then add descriptor, result or custom fields and call report or commit2, which merges
 * the fields into the provider's common parameters, adds the end time and issues a GET request.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DLLTrack {

    public static final String DLL_TYPE = "dll";

    public static final String ACTION_CHECK_VERSION = "action_check_version";
    public static final String ACTION_LOAD_APK = "action_load_apk";
    public static final String ACTION_CREATE_OBJECT = "action_create_object";
    public static final String ACTION_INVOKE_API = "action_invoke_api";
    public static final String ACTION_DOWNLOAD_APK = "action_download_apk";

    /**
     * Values stored through put are always strings. Values from putAll and putResult are stored as
     * given.
     */
    public final JSONObject params = new JSONObject();

    public static DLLTrack forCheckVersion(String trackId) {
        return create(ACTION_CHECK_VERSION, trackId);
    }

    public static DLLTrack forDownloadApk(String trackId) {
        return create(ACTION_DOWNLOAD_APK, trackId);
    }

    public static DLLTrack forLoadApk(String trackId) {
        return create(ACTION_LOAD_APK, trackId);
    }

    public static DLLTrack forCreateObject(String trackId) {
        return create(ACTION_CREATE_OBJECT, trackId);
    }

    public static DLLTrack forInvokeApi(String trackId) {
        return create(ACTION_INVOKE_API, trackId);
    }

    public static DLLTrack create(String event, String trackId) {
        return new DLLTrack()
                .put("event", event)
                .put("track_id", trackId)
                .put("start_at", System.currentTimeMillis());
    }

    /**
     * Nests code, success and message under the single key "result", with each turned into text
     * first.
     */
    public DLLTrack putResult(AlResult<?> result) {
        try {
            ChainedMap<String, String> resultMap = new ChainedMap<>();
            resultMap.chain("code", String.valueOf(result.code()))
                    .chain("success", String.valueOf(result.success()))
                    .chain("message", result.message());
            params.putOpt("result", resultMap.jsonfy());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public DLLTrack putDescriptor(ProviderExt.DescriptorExt descriptorExt) {
        return put("descriptor", descriptorExt.value());
    }

    /**
     * Each call sends its own request, so calling it twice on one track produces two events.
     */
    public void report(AlResult<?> result) {
        putResult(result).commit2();
    }

    public final void commit2() {
        Map<String, String> params = OperateProvider.getInstance().getParams();
        params.put("event_type", DLL_TYPE);
        Iterator<String> it = this.params.keys();
        while (it.hasNext()) {
            String key = it.next();
            // optString flattens each value to text, so nested JSON such as result or descriptor
            // is sent in its string form.
            params.put(key, this.params.optString(key));
        }
        // end_at is taken at send time, so start_at to end_at spans from creation of the track to
        // its report.
        params.put("end_at", String.valueOf(System.currentTimeMillis()));

        Request.get().api(OperateProvider.getInstance().getConfigModel().apis.dllTrack)
                .params(params)
                .commit();
    }

    public DLLTrack put(String key, Object value) {
        try {
            // String.valueOf turns null into the text "null", so a key is never dropped here. In
            // putAll, a null value makes putOpt skip the entry.
            params.putOpt(key, String.valueOf(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public DLLTrack putAll(ChainedMap<String, String> map) {
        try {
            // A JSONException stops the loop, and entries added before it stay in params.
            for (Map.Entry<String, String> e : map.entrySet()) {
                params.putOpt(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
