/*
 * Posts the SDK's common params and the current login token to the gift-bubble endpoint and toasts
 * the returned text. Nothing is shown for any other answer, and no error is reported.
 */
package com.mivaria.operate.benefits.auto;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

/**
 * After the coupon popup closes: asks the server for a gift notice (gift-bubble,
 * result{text}) and shows it.
 */
public class GiftBubbleProvider {
    /**
     * The endpoint path is appended to the shared API base URL.
     */
    public static final String BUBBLE_URL = ApiProvider.BASE_URL + "gift-bubble";

    public void load() {
        // The token is read at call time and sent twice: as the "mtoken" header and as a "token"
        // body field.
        String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
        Request.post().api(BUBBLE_URL)
                .header("mtoken", token)
                .body(OperateProvider.getInstance().getParams())
                .body("token", token)
                .execute(result -> {
                    // Each step tolerates a missing answer, JSON or "result" object by yielding
                    // null.
                    JSONObject json = result.data() == null ? null : result.data().json();
                    JSONObject data = json == null ? null : json.optJSONObject("result");
                    // A missing "code" counts as -1. Example: {"code":0,"result":{"text":"Gift
                    // sent"}} toasts "Gift sent", while code 1 or an empty text shows nothing.
                    if (json != null && json.optInt("code", -1) == 0 && data != null && !TextUtils.isEmpty(data.optString("text"))) {
                        ActivityExt.toast(data.optString("text"));
                    }
                });
    }
}
