/*
 * HashMap with a chaining put, a lookup with a default, and conversion to a JSONObject keyed by
 * each key's string form.
 */
package com.mivaria.operate.support;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ChainedMap<K, V> extends HashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * A key mapped to null also returns def, just as a missing key does.
     */
    public V opt(K key, V def) {
        V value = get(key);
        return value == null ? def : value;
    }

    public JSONObject jsonfy() {
        JSONObject json = new JSONObject();
        for (Map.Entry<K, V> entry : entrySet()) {
            try {
                // An entry that JSONObject rejects is logged and skipped; the rest are still
                // copied.
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            } catch (JSONException e) {
                AlLog.e(e, "jsonfy %s", entry.getKey());
            }
        }
        return json;
    }
}
