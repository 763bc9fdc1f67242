/*
 * Builds API URLs by appending a path to the host provider's stk base, which is fetched once and
 * cached in baseAPI.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.dll.DLLImplApk;

public class ImplApiProvider {

    public static String baseAPI;

    public static String apiUrl(String path) {
        if (baseAPI == null) {
            baseAPI = DLLImplApk.singleton().getProvider().apiStk();
        }
        return baseAPI + path;
    }

    public static String udbApiUrl(String domain, String path) {
        if (baseAPI == null) {
            baseAPI = DLLImplApk.singleton().getProvider().apiStk();
        }
        // String.replace rewrites every "stk" in the base, e.g. ".../stk/" with domain "passport"
        // becomes ".../udb/passport/".
        return baseAPI.replace("stk", "udb/" + domain) + path;
    }
}
