// Stand-in for the Kuaishou ad conversion SDK (com.kwai.monitor.log), an ad service: plain,
// called members only.
package com.kwai.monitor.log;

import android.content.Context;

public class TurboConfig {

    public final Context context;
    public final String appId;
    public final String appName;
    public final boolean debug;

    TurboConfig(TurboConfigBuilder builder) {
        context = builder.context;
        appId = builder.appId;
        appName = builder.appName;
        debug = builder.debug;
    }

    public static class TurboConfigBuilder {
        Context context;
        String appId;
        String appName;
        boolean debug;

        public static TurboConfigBuilder create(Context context) {
            TurboConfigBuilder b = new TurboConfigBuilder();
            b.context = context;
            return b;
        }

        public TurboConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TurboConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public TurboConfigBuilder setEnableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TurboConfig build() {
            return new TurboConfig(this);
        }
    }
}
