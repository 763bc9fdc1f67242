/*
 * Wraps a JSONObject behind chained put calls that swallow JSON errors, so callers can build or
 * read a payload without handling exceptions. A null or unparsable source gives an empty object
 * rather than an error.
 */
package com.mivaria.operate.impl.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Chained JSONObject of the implementation
 */
public class DLLJson {
    public final JSONObject json;

    public DLLJson() {
        json = new JSONObject();
    }

    public DLLJson(String source) {
        JSONObject parsed;
        try {
            // Null and malformed source text both leave an empty object, so a caller cannot tell
            // either apart from "{}".
            parsed = source == null ? new JSONObject() : new JSONObject(source);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public static void putValue(JSONObject json, String key, Object value) {
        // A null object or key is skipped, and a JSONException thrown by put is dropped, so a
        // failing value never reaches the caller.
        if (json == null || key == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public DLLJson put(String key, Object value) {
        putValue(json, key, value);
        return this;
    }

    public DLLJson put(String key, boolean value) {
        // The casts box the primitives so they reach put(String, Object) instead of calling this
        // overload again.
        return put(key, (Object) value);
    }

    public DLLJson put(String key, int value) {
        return put(key, (Object) value);
    }

    public DLLJson put(String key, long value) {
        return put(key, (Object) value);
    }

    public DLLJson put(String key, double value) {
        return put(key, (Object) value);
    }

    public DLLJson putOpt(String key, Object value) {
        // Null values are skipped here, so an existing entry under the key stays as it is.
        if (value != null) {
            put(key, value);
        }
        return this;
    }

    public String optString(String key, String fallback) {
        return json.optString(key, fallback);
    }

    public String getString(String key) {
        // A missing key gives an empty string rather than null.
        return json.optString(key);
    }

    public JSONObject toJSONObject() {
        // Returns the wrapped object itself, so later changes made through the wrapper show in it.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
