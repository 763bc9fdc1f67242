/*
 * Collects checks on a JSON object as a list of predicates and evaluates them in insertion order,
 * stopping at the first that fails. A null object fails even when no rules were added. Builder
 * methods return the same instance, so one JSONLint accumulates every rule added to it.
 */
package com.mivaria.operate.support.network.toolbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回体校验：依次添加规则，{@link #on(JSONObject)} 在全部规则通过时返回 true
 * <pre>new JSONLint().same(0, "code").notEmpty("result").on(json)</pre>
 */
public class JSONLint {

    private interface Rule {
        boolean check(JSONObject json);
    }

    private final List<Rule> rules = new ArrayList<>();

    /** 字段存在且其整数值等于 value */
    public JSONLint same(final int value, final String key) {
        // The fallback value + 1 can never equal value, so a field that cannot be read as an int
        // fails the check.
        rules.add(json -> json.has(key) && !json.isNull(key) && json.optInt(key, value + 1) == value);
        return this;
    }

    /** 字段存在且不为空：字符串、对象、数组非空，其他值非 null */
    public JSONLint notEmpty(final String key) {
        rules.add(json -> {
            Object v = json.opt(key);
            if (v == null || v == JSONObject.NULL) {
                return false;
            }
            if (v instanceof String) {
                return ((String) v).length() > 0;
            }
            if (v instanceof JSONObject) {
                return ((JSONObject) v).length() > 0;
            }
            if (v instanceof JSONArray) {
                return ((JSONArray) v).length() > 0;
            }
            // Numbers and booleans pass whatever their value, including 0 and false.
            return true;
        });
        return this;
    }

    public boolean on(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Rule rule : rules) {
            if (!rule.check(json)) {
                return false;
            }
        }
        return true;
    }
}
