package com.dralelin.sdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value settings of the SDK: aimi_config.properties plus the channel meta-data.
 */
public class AimiSDKConfigData {
    private final Map<String, String> configs = new HashMap<>();

    public AimiSDKConfigData(Map<String, String> configs) {
        if (configs != null) {
            // Copies the entries, so later changes to the caller's map do not reach this config.
            this.configs.putAll(configs);
        }
    }

    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return configs.get(key);
    }

    public void put(String key, String value) {
        // Overwrites any value already loaded for the key.
        configs.put(key, value);
    }
}
