// Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): plain, not a sign-in service.
package com.cmic.gen.sdk.auth;

/** Told whether the authorization page opened ("200087") or not. */
public interface GenAuthLoginListener {
    void onAuthLoginListener(String resultCode, Object info);
}
