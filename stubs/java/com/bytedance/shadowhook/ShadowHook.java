// Stand-in for ShadowHook (com.bytedance.shadowhook), an inline hook library for the device's native code.
// Plain: there is no native code to hook on the JVM, so init installs nothing and reports that it did not start.
package com.bytedance.shadowhook;

public final class ShadowHook {
    public static final int ERRNO_NOT_STARTED = 1;

    public static Config lastConfig;

    private ShadowHook() { }

    /**
     * Any config gives 1 (not started) here and installs no hooks, while ShadowHook itself returns
     * 0 when init succeeds.
     */
    public static int init(Config config) {
        lastConfig = config;
        return ERRNO_NOT_STARTED;
    }

    public enum Mode { SHARED, UNIQUE }

    public static final class Config {
        public final Mode mode;

        Config(Mode mode) {
            this.mode = mode;
        }
    }

    public static final class ConfigBuilder {
        private Mode mode = Mode.SHARED;

        public ConfigBuilder setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Config build() {
            return new Config(mode);
        }
    }
}
