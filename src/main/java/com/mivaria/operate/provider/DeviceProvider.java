package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The device as the server knows it: a device key kept across runs, the OAID / Android id / visitor
 * id, the ids handed over by the vending app, and the common request parameters built from them.
 */
public class DeviceProvider {

    public static final String KEY_DEVICE_KEY = "KEY_SDK_DEVICE_KEY";

    public final OAIdProvider oaIdProvider = new OAIdProvider();
    public final VIdProvider vIdProvider = new VIdProvider();
    public String deviceKey;
    public String oaId = "";
    /** Ids handed over by the vending app (JSON object), merged into the device info. */
    public JSONObject deviceData = new JSONObject();
    public JSONObject deviceConfig = new JSONObject();
    public boolean prepared;

    /**
     * Kept in the SDK preferences once a context exists; before that a key for this process only.
     */
    public String getDeviceKey() {
        // The key is cached for the process. One made before a context exists is kept in memory
        // and is not re-read from the preferences later.
        if (deviceKey == null) {
            String stored = AlContext.appContext() == null ? "" : SdkPreference.get(KEY_DEVICE_KEY, "");
            if (TextUtils.isEmpty(stored)) {
                // A UUID without its dashes gives 32 hex characters.
                stored = UUID.randomUUID().toString().replace("-", "");
                if (AlContext.appContext() != null) {
                    SdkPreference.set(KEY_DEVICE_KEY, stored);
                }
            }
            deviceKey = stored;
        }
        return deviceKey;
    }

    /** Loads the stored visitor id before any request is made. */
    public void prepare() {
        // The device key comes first, so it exists (and is stored when a context exists) before
        // the visitor id and any request.
        getDeviceKey();
        vIdProvider.loadVid();
        prepared = true;
    }

    public void applyConfig(JSONObject deviceConfig) {
        // null becomes an empty object, so isDeviceReady can read deviceConfig without a check.
        this.deviceConfig = deviceConfig == null ? new JSONObject() : deviceConfig;
    }

    /**
     * True when the game runs in a cloud container: the device model (with the setting
     * sdk_simulate_cloud appended) matches one of the config's cloud_eigen items.
     */
    public boolean isDeviceReady() {
        String eigen = deviceConfig.optString("cloud_eigen", "");
        if (TextUtils.isEmpty(eigen)) {
            return false;
        }
        // For example, model "ABC" with setting "cloud" gives "ABCcloud", which matches the eigen
        // list "cloud,XYZ".
        String deviceName = Device.Model + PublicSetting.get("sdk_simulate_cloud", "");
        for (String s : eigen.split(",")) {
            // Empty items, as from ",,", are skipped, because contains("") is true for every name.
            if (!TextUtils.isEmpty(s) && deviceName.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeviceOk() {
        return prepared && !TextUtils.isEmpty(getDeviceKey());
    }

    /**
     * Resolves the OAID (stored value or the configured strategy) and then the visitor id. The
     * result is always success once the ids are chosen; its data tells whether an OAID was found.
     */
    public void initIds(Activity activity, AlListener<Boolean> listener) {
        // An OAID passed in the options wins and skips the OAID lookup. The data is then true.
        String passOaId = passthrough(TheeOptions.KEY_OAID);
        if (!TextUtils.isEmpty(passOaId)) {
            oaId = passOaId;
            vIdProvider.initVid(oaId, getAndroidId(), getDeviceKey());
            listener.onFinished(new AlResult<>(0, true, "ok", true));
            return;
        }
        oaIdProvider.fetchOaId(activity, result -> {
            if (result.success()) {
                oaId = result.data();
            }
            AlLog.v("[IDS] oaId: %s (%s)", oaId, result.message());
            vIdProvider.initVid(oaId, getAndroidId(), getDeviceKey());
            // The result is always code 0 and success. Its data is whether the lookup succeeded.
            // After a failed lookup, oaId keeps its earlier value ("" at first).
            listener.onFinished(new AlResult<>(0, true, "ok", result.success()));
        });
    }

    public String getOaId() {
        String pass = passthrough(TheeOptions.KEY_OAID);
        // This is checked on every call, so options set later still win over the fetched value.
        return TextUtils.isEmpty(pass) ? oaId : pass;
    }

    public String getAndroidId() {
        String pass = passthrough(TheeOptions.KEY_ANDROID_ID);
        if (!TextUtils.isEmpty(pass)) {
            return pass;
        }
        Context context = AlContext.appContext();
        if (context == null) {
            return "";
        }
        try {
            // A null or a thrown exception here both give "".
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public String getVid() {
        return vIdProvider.vid == null ? "" : vIdProvider.vid;
    }

    public String getDeviceCode() {
        return getDeviceKey();
    }

    public String getDeviceSerial() {
        String vid = getVid();
        // Until a visitor id exists, the device key stands in for it.
        return TextUtils.isEmpty(vid) ? getDeviceKey() : vid;
    }

    public String getDeviceIdentity() {
        return getDeviceSerial();
    }

    public String getDeviceModel() {
        return Device.Model;
    }

    public String getDeviceOs() {
        return Device.Platform + " " + Device.SystemVersion;
    }

    public String getPackageName() {
        Context context = AlContext.appContext();
        return context == null ? "" : context.getPackageName();
    }

    /** The vending app's ids (JSON object), e.g. {"udid": ...}. */
    public void setDeviceData(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // The whole string is parsed before anything is merged, so bad JSON leaves deviceData
            // as it was.
            JSONObject data = new JSONObject(json);
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // This is a merge: keys in the new data replace equal keys, and other keys stay.
                deviceData.put(k, data.opt(k));
            }
        } catch (JSONException e) {
            AlLog.e(e, "[IDS] bad device data: %s", json);
        }
    }

    public Map<String, String> getDeviceExtras() {
        Map<String, String> extras = new HashMap<>();
        Iterator<String> keys = deviceData.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // optString gives non-string values as text, e.g. 5 becomes "5".
            extras.put(k, deviceData.optString(k));
        }
        return extras;
    }

    public String getDeviceInfoJson() {
        try {
            JSONObject info = new JSONObject();
            info.put("udid", deviceData.optString("udid"));
            info.put("device", getDeviceKey());
            info.put("model", getDeviceModel());
            info.put("os", getDeviceOs());
            info.put("oaid", getOaId());
            info.put("android_id", getAndroidId());
            info.put("vid", getVid());
            return info.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * A fresh copy of the common request parameters on every call; "device" is a JSON object of
     * the device key and what the impl part reads (GAME_KEY, UDID, SDK_VERSION, HOSTPACKAGENAME).
     */
    public ChainedMap<String, String> getParams() {
        ChainedMap<String, String> params = new ChainedMap<>();
        TheeOptions options = TheeOperate.getOptions();
        // The game id is sent both as game_id and as GAME_KEY inside "device". Missing options
        // give "".
        String gameId = options == null || options.getGameId() == null ? "" : options.getGameId();
        params.put("game_id", gameId);
        try {
            params.put("device", new JSONObject().put("DEVICE_KEY", getDeviceKey()).put("GAME_KEY", gameId)
                    .put("UDID", deviceData.optString("udid")).put("SDK_VERSION", OperateProvider.getVersion())
                    .put("HOSTPACKAGENAME", getPackageName()).toString());
        } catch (JSONException e) {
            // If "device" cannot be built it is left out, and the other parameters are still sent.
            AlLog.e(e, "[IDS] device not built");
        }
        params.put("udid", deviceData.optString("udid"));
        params.put("sdk_version", OperateProvider.getVersion());
        params.put("package", getPackageName());
        params.put("model", getDeviceModel());
        params.put("os", getDeviceOs());
        params.put("oaid", getOaId());
        params.put("android_id", getAndroidId());
        params.put("vid", getVid());
        return params;
    }

    /**
     * This never returns null: missing options, a missing map or a missing key all give "".
     */
    static String passthrough(String key) {
        TheeOptions options = TheeOperate.getOptions();
        if (options == null || options.passthrough() == null) {
            return "";
        }
        String v = options.passthrough().get(key);
        return v == null ? "" : v;
    }
}
