/*
 * Fetches a client code from the passport client-code API for the logged-in user. The code is
 * cached in static fields together with its expiry and the uid it was fetched for.
 * requestClientCode answers from that cache, or posts the game key, device info and token, stores
 * the returned code and expire_at, and reports through the callback. The static cache is shared by
 * all callers and is not synchronized.
 */
package com.mivaria.operate.account.silent;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.CpuModelProvider;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCodeReceiver {

    public static String cachedCode;
    public static long expireAt = 0;
    public static String cachedUid = "";

    // expireAt is given in seconds
    public static boolean isExpired(final long expireAt) {
        // With the clock at 101000 ms, which is 101 s, an expireAt of 100 is expired. An expireAt
        // of 0, the initial value, always counts as expired.
        return expireAt < (System.currentTimeMillis() / 1000);
    }

    public static void requestClientCode(AlListener<String> callback) {
        final String uid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();

        // The cache is reused only when a code is cached, it has not expired, uid is empty and
        // cachedUid equals it; every other case fetches again.
        if (TextUtils.isEmpty(cachedCode) || isExpired(expireAt) || !TextUtils.isEmpty(uid) || !cachedUid.equals(uid)) {
            cachedUid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
            // The old code is cleared before the request, so a failed fetch leaves no earlier code
            // in the cache.
            cachedCode = null;

            final String api = ApiProvider.getApi("passport", "client-code");

            final Map<String, String> params = new HashMap<>();
            params.put("game_key", TheeOperate.getOptions().getGameId());
            params.put("way", "11");

            JSONObject device = new JSONObject();
            try {
                device.put("udid", OperateProvider.getInstance().getUdid());
                final Activity activity = OperateProvider.getInstance().getActivity();
                // The screen is always written with the smaller dimension first when the
                // orientation flag matches the activity. For example, a landscape activity with a
                // real size of 2340 by 1080 gives "1080x2340".
                device.put("screen", TheeOperate.getOptions().isPortrait() ? (Res.getRealWidth(activity) + "x" + Res.getRealHeight(activity)) : (Res.getRealHeight(activity) + "x" + Res.getRealWidth(activity)));
                device.put("model", Device.Model);
                device.put("cpu_model", CpuModelProvider.getCpuModel());
            } catch (JSONException e) {
            }
            LoginEntity user = OperateProvider.getInstance().getUserProvider().getLoginEntity();

            params.put("device_info", device.toString());
            // The token is sent both as the MTOKEN header and as a form field.
            params.put("MTOKEN", user.getToken());

            Request.post().header("MTOKEN", user.getToken()).api(api).body(params).execute(ar -> {
                if (ar.success()) {
                    JSONObject json = ar.data().json().optJSONObject("result");
                    if (json != null) {
                        cachedCode = json.optString("code");
                        // A missing expire_at gives 0, so the code counts as expired on the next
                        // call. A missing code gives "", which also forces a new fetch.
                        expireAt = json.optLong("expire_at");
                        callback.onFinished(new AlResult<>(AlResult.OK, cachedCode));
                    } else {
                        callback.onFinished(new AlResult<>(AlResult.BAD, ""));
                    }
                } else {
                    callback.onFinished(new AlResult<>(AlResult.BAD, ""));
                }
            });

        } else {
            // On a cache hit the callback runs synchronously; after a fetch it runs later from the
            // request's completion.
            callback.onFinished(new AlResult<>(AlResult.OK, cachedCode));
        }
    }

}
