package com.mivaria.operate.im.port.api;

/**
 * The IM server environment; stored as its int value under the public setting "im_api_env".
 */
public enum Env {
    /**
     * These ints are what gets stored. Renumbering them would change the environment of saved
     * settings.
     */
    ONLINE(0), TEST(1);

    private final int value;

    Env(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** Unknown values fall back to ONLINE. */
    public static Env valueOf(int value) {
        for (Env env : values()) {
            if (env.value == value) {
                return env;
            }
        }
        // This also covers a missing or corrupt stored value.
        return ONLINE;
    }
}
