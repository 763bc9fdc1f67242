/*
 * Builds an ordered set of request headers. It starts with a User-Agent made from the system agent
 * and the configured product tokens, then adds the shared headers from the options. An options
 * header with the same field replaces the value but keeps the first position.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求头，创建时带上缺省的 User-Agent 与 {@link AlContext.Options#headers} 中的公共请求头
 */
public class Headers {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public static Headers create() {
        Headers h = new Headers();
        h.add("User-Agent", userAgent());
        h.addAll(AlContext.options().headers());
        return h;
    }

    /** 系统 User-Agent，其后依次追加 {@link AlContext.Options#userAgent(UserAgent)} 设置的产品标识 */
    public static String userAgent() {
        // System agent S with product tokens A and B gives "S A B"; with no system agent it is "A
        // B", and with neither it is an empty string.
        StringBuilder sb = new StringBuilder();
        String system = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(system)) {
            sb.append(system);
        }
        for (UserAgent ua : AlContext.options().userAgents) {
            if (ua != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(ua);
            }
        }
        return sb.toString();
    }

    public Headers add(String field, String value) {
        // Empty field names and null values are dropped; an empty value is kept.
        if (!TextUtils.isEmpty(field) && value != null) {
            headers.put(field, value);
        }
        return this;
    }

    public Headers addAll(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                add(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    public Map<String, String> toMap() {
        // Returns a copy, so callers cannot change this set.
        return new LinkedHashMap<>(headers);
    }
}
