// Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): plain, not a sign-in service.
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

/** Result of a pre-login or login request: the carrier's JSON answer. */
public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject json);
}
