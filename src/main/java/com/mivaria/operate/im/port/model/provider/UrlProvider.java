package com.mivaria.operate.im.port.model.provider;

import com.mivaria.operate.provider.ApiProvider;

/**
 * IM HTTP endpoints on the SDK's API server; the TEST environment has its own set.
 */
public class UrlProvider {

    private static String api(String name) {
        // The match is exact and case-sensitive: "TEST" gives "imtest-config", and anything else
        // gives "im-config".
        return ApiProvider.buildApi(("TEST".equals(ImProvider.getEnvironment()) ? "imtest-" : "im-") + name);
    }

    public static String getTokenUrl() {
        return api("token");
    }

    public static String getConfigUrl() {
        return api("config");
    }

    public static String getReportUrl() {
        return api("report");
    }

    public static String getSyncUrl() {
        return api("sync");
    }

    public static String getUploadUrl() {
        return api("upload");
    }
}
