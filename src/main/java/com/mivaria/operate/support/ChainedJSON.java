/*
 * Wraps one JSONObject so values can be added in a chain, each put returning this and silently
 * dropping any JSONException. Every put variant funnels through putValue except putOpt, which
 * defers to JSONObject.putOpt and so skips a null key or value. Construction never fails: an empty
 * or malformed JSON string gives an empty object. The wrapped object is the public json field, and
 * realObject returns that same live instance, so changes made through either are shared.
 */
package com.mivaria.operate.support;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChainedJSON {
    public final JSONObject json;

    public ChainedJSON() {
        this.json = new JSONObject();
    }

    public ChainedJSON(Map<?, ?> source) {
        this.json = new JSONObject(source);
    }

    public ChainedJSON(String sourceJsonStr) {
        JSONObject json;
        // Null, empty or unparsable input all start from an empty object instead of throwing.
        if (!TextUtils.isEmpty(sourceJsonStr)) {
            try {
                json = new JSONObject(sourceJsonStr);
            } catch (JSONException noExp) {
                json = new JSONObject();
            }
        } else {
            json = new JSONObject();
        }
        this.json = json;
    }

    public final void putValue(String key, Object value) {
        try {
            // org.json rejects a null key and NaN or infinite numbers with JSONException, so such
            // entries are dropped quietly; a null value removes any existing mapping for the key.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public Object opt(String name) {
        return json.opt(name);
    }

    public ChainedJSON put(String key, boolean value) {
        putValue(key, value);
        return this;
    }

    public ChainedJSON put(String key, int value) {
        putValue(key, value);
        return this;
    }

    public ChainedJSON put(String key, long value) {
        putValue(key, value);
        return this;
    }

    public ChainedJSON put(String key, double value) {
        putValue(key, value);
        return this;
    }

    public ChainedJSON put(String key, Object value) {
        putValue(key, value);
        return this;
    }

    public ChainedJSON put(Map<?, ?> source) {
        Set<?> entries = source.entrySet();
        // Entries with a null key are skipped; other keys become strings, so Integer 7 is stored
        // as "7", and a later key mapping to the same string overwrites the earlier one.
        for (Object o : entries) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            Object key = entry.getKey();
            if (key != null) {
                Object value = entry.getValue();
                put(String.valueOf(key), value);
            }
        }
        return this;
    }

    public ChainedJSON putNonEmpty(String key, String value) {
        // A null or empty string is skipped, leaving any value already stored under key in place.
        if (!TextUtils.isEmpty(value)) putValue(key, value);
        return this;
    }

    public ChainedJSON putNonEmpty(String key, Object value) {
        // Only null is skipped here; the overload is chosen by static type, so an argument typed
        // as String reaches the empty check above instead.
        if (value != null) putValue(key, value);
        return this;
    }

    public ChainedJSON putOpt(String name, Object value) {
        try {
            json.putOpt(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public JSONObject realObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public String toString(int indentSpaces) {
        try {
            return json.toString(indentSpaces);
        } catch (JSONException ignored) {
        }
        // Falls back to "{}" when the object cannot be serialized with indentation.
        return "{}";
    }

}
