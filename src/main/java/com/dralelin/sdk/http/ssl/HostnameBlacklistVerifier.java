/*
 * Rejects a null or empty hostname and any hostname in the static list, and otherwise defers to
 * the platform verifier; with the default empty list only the platform check applies.
 */
package com.dralelin.sdk.http.ssl;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostnameBlacklistVerifier implements HostnameVerifier {

    public static String[] list = new String[0];

    // Platform verifier captured before this class is installed as the default.
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {

        if (TextUtils.isEmpty(hostname)) {
            return false;
        }

        List<String> list = Arrays.asList(HostnameBlacklistVerifier.list);
        // Matching is by exact string, so a listed host does not block its subdomains.
        return !list.contains(hostname) && DEFAULT_VERIFIER.verify(hostname, session);
    }
}
