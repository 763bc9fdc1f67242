/*
 * Collects one-key login trace parameters into a JSON object through chained setters. report wraps
 * them with the time elapsed since markStart and hands them to EventReport.send. Every event
 * starts with a traceKey parameter set in the constructor.
 */
package com.mivaria.operate.account.onekey.report;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    public static final String TYPE_PRE_LOGIN = "pre_login";
    public static final String TYPE_LOGIN = "login";

    public long startTime;
    public final JSONObject params = new JSONObject();

    public Event() {
        putParam("traceKey", "onekey");
    }

    public Event setAction(String action) {
        putParam("action", action);

        return this;
    }

    public Event markStart() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public void report() {
        try {
            final JSONObject msgs = new JSONObject();
            // tc is the milliseconds since markStart, as a string: markStart at 1000 and report at
            // 1350 give "350". If markStart was never called, startTime is 0.
            msgs.put("tc", String.valueOf(System.currentTimeMillis() - startTime));
            msgs.put("kv", params);
            EventReport.send(msgs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Event setThirdPartyInfo(String p3rdName, String mnType, String appId) {
        putParam("p3rdName", p3rdName).putParam("mnType", mnType).putParam("appId", appId);

        return this;
    }

    public Event putParam(String key, String val) {
        // Empty keys and null values are dropped, so a null argument to setThirdPartyInfo simply
        // leaves that key out.
        if (TextUtils.isEmpty(key) || val == null) {
            return this;
        }

        try {
            params.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }
}
