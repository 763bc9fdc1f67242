/*
 * Assembles diagnostic report records as JSON. putParam, putValue, setSubject, setThirdPartyInfo
 * and setResult all write into the shared data object. build then adds sdk, app and device
 * sections and wraps the whole record with a timestamp. Setters return this so they can be chained
 * before build.
 */
package com.mivaria.operate.account.onekey.report;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.security.Hex;

import org.json.JSONException;
import org.json.JSONObject;

public class Exp {
    public static final String TYPE_PRE_LOGIN = "pre_login";
    public static final String TYPE_CHECK_PHONE = "check_phone";
    public static final String TYPE_3RD_LOGIN = "3rd_login";
    public static final String TYPE_CRASH = "crash";

    public final JSONObject data = new JSONObject();

    public static String getCarrierType() {
        // The current carrier's enum name, lower-cased, is looked up in MNC.MajorTypes; "unknown"
        // is used when it has no entry.
        final String curr = MNC.current().name().toLowerCase();
        return MNC.MajorTypes.opt(curr, "unknown");
    }

    public Exp putParam(String key, String val) {
        if (TextUtils.isEmpty(key) || val == null) {
            return this;
        }

        try {
            data.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public Exp putValue(String key, Object value) {
        try {
            // A null value is stored as an empty string, so the key is still present.
            if (value == null) {
                data.put(key, "");
            } else if (value instanceof JSONObject) {
                data.put(key, (JSONObject) value);
            } else {
                if (value instanceof String) {
                    // A String is first parsed as JSON object text; if that fails, the catch below
                    // stores the raw string. For example, "{\"a\":1}" becomes a nested object,
                    // while "abc" stays the string "abc".
                    data.put(key, new JSONObject(String.valueOf(value)));
                } else {
                    data.put(key, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                data.put(key, String.valueOf(value));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return this;
    }

    public Exp setSubject(String subject) {
        putParam("subject", subject);

        return this;
    }

    public Exp setThirdPartyInfo(String p3rdName, String version, String mnc, String appId) {
        try {
            final JSONObject p3rdInfo = new JSONObject().
                    put("name", p3rdName).
                    put("version", version).
                    put("appId", appId).
                    put("carrier", MNC.mnType(mnc)).
                    put("mnc_prev", String.valueOf(Hex.encodeHex(mnc.getBytes())));

            data.put("p3rdInfo", p3rdInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public Exp setResult(AlResult<?> ar) {
        try {
            JSONObject model = new JSONObject().
                    put("code", ar.code()).
                    put("success", ar.success()).
                    put("message", ar.message()).
                    put("data", String.valueOf(ar.data()));
            data.put("result", model);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public JSONObject build() {
        final PackageInfo info = App.packageInfo(AlContext.appContext().getPackageName());
        try {
            JSONObject sdk = new JSONObject().
                    put("versionName", "2.9.0").
                    put("versionCode", 100);

            JSONObject app = new JSONObject().
                    put("clientId", LoginContext.getInstance().getClientId()).
                    put("pkgName", info.packageName).
                    put("versionName", info.versionName).
                    put("versionCode", info.versionCode);

            JSONObject device = new JSONObject().
                    put("platform", "Android").
                    put("model", Device.Model).
                    put("version", Device.SystemVersion).
                    put("apiLevel", Device.SDK_INT).
                    put("carrier", getCarrierType()).
                    put("mnc_now", String.valueOf(Hex.encodeHex(MNC.value().getBytes())));

            // build writes sdk, app and device into the same data object. Calling build again
            // overwrites those keys and keeps every field set earlier.
            data.put("sdk", sdk).put("app", app).put("device", device);

            // The returned record takes the shape {"ts": current millis, "kv": data}.
            return new JSONObject().
                    put("ts", System.currentTimeMillis()).
                    put("kv", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty object is returned when any put above throws.
        return new JSONObject();
    }
}
