package com.mivaria.operate.impl.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Caches the client code of the current user until it expires.
 */
public class ImplPlatformCodeProvider {

    public static String code;
    public static String preUid = "";
    public static long expireAt = 0;

    /**
     * expireAt is in epoch seconds, so the clock is divided by 1000; an expireAt of 0 always
     * counts as expired.
     */
    public static boolean isExpired(long expireAt) {
        return expireAt < System.currentTimeMillis() / 1000;
    }

    public static void fetchClientCode(final AlListener<String> callback) {
        ImplOpeProvider opeProvider = ImplOpeProvider.getInstance();
        ImplUserModel userModel = opeProvider.getUserModel();
        String majorToken = userModel.majorToken;

        // The cached code is reused only while it is non-empty, unexpired and issued to the same
        // uid; switching users forces a new request.
        if (!TextUtils.isEmpty(code) && !isExpired(expireAt) && preUid.equals(userModel.uid)) {
            callback.onFinished(new AlResult<>(AlResult.OK, code));
            return;
        }
        // Recorded before the request, so a failed request still changes preUid, but the code is
        // cleared here and an empty code prevents reuse.
        preUid = userModel.uid;
        code = null;

        String url = ImplApiProvider.udbApiUrl("passport", "client-code");

        Map<String, String> body = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        body.put("game_key", opeProvider.getDeviceModel().gameKey);
        // The major token is sent both as a header and as a body field.
        body.put("way", "11");
        body.put("MTOKEN", majorToken);


        Request.post().header("MTOKEN", majorToken)
                .api(url)
                .body(body)
                .execute(resp -> {
                    if (resp.success()) {
                        JSONObject json = resp.data().json();
                        JSONObject jsonResult = json.optJSONObject("result");
                        if (jsonResult != null) {
                            code = jsonResult.optString("code");
                            expireAt = jsonResult.optLong("expire_at");
                            callback.onFinished(new AlResult<>(AlResult.OK, code));
                            return;
                        }
                    }
                    // Every failure, including a success without a "result" object, reports BAD
                    // with an empty code; the cached code was cleared before the request.
                    callback.onFinished(new AlResult<>(AlResult.BAD, ""));
                });
    }
}
