package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.persist.PublicSetting;

/**
 * Base URLs of the SDK's server, read from the settings (default SharedPreferences, filled from
 * sdk_ext.properties): sdk_api_domain and sdk_api_version. The values are read when this class
 * is first used, after the SDK context exists; classes that keep a URL in a static field take it
 * from here at that time.
 * <p>
 * Scheme: {domain}/stk/sdk/v{version}/{api} for the SDK service, and
 * {domain}/udb/{service}/sdk/v{version}/{api} for the account services (passport, info).
 */
public class ApiProvider {

    public static final String DEFAULT_DOMAIN = "https://gateway.example";
    public static final String DEFAULT_VERSION = "2.0";

    /**
     * The value is computed once, when the class is loaded. The three fields below copy it at that
     * moment, so a later change to apiBase does not reach them.
     */
    public static String apiBase = computeBase();
    public static String BASE_URL = apiBase;
    public static String baseUrl = apiBase;
    public static String configBaseUrl = apiBase;

    public static String computeBase() {
        String domain = PublicSetting.get("sdk_api_domain", DEFAULT_DOMAIN);
        if (TextUtils.isEmpty(domain)) {
            domain = DEFAULT_DOMAIN;
        }
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        String version = PublicSetting.get("sdk_api_version", DEFAULT_VERSION);
        if (TextUtils.isEmpty(version)) {
            version = DEFAULT_VERSION;
        }
        return domain + "/stk/sdk/v" + version + "/";
    }

    public static String buildApi(String api) {
        return apiBase + api;
    }

    /**
     * An absolute URL is used as it is; anything else is an api name on the SDK service.
     */
    public static String buildUrl(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        return apiBase + url;
    }

    public static String getApi(String service, String api) {
        return apiBase.replace("stk", "udb/" + service) + api;
    }

    public static String getBaseUrl(String service, String api) {
        return getApi(service, api);
    }

    public static String apiUdb(String service, String api) {
        return getApi(service, api);
    }
}
