/*
 * Fetches the coupon popup data from the server once for each login token, keeps it as a singleton
 * model, and on success shows the automatic coupon dialog. The loaded and lastToken fields decide
 * whether a new request is needed. The listener passed to the dialog loads the gift bubble only
 * when requestCoupon was called with isCoupon false.
 */
package com.mivaria.operate.coupon;

import android.text.TextUtils;

import com.mivaria.operate.benefits.auto.GiftBubbleProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

import java.util.Objects;

public class CouponProvider {

    public static final String popupUrl = ApiProvider.baseUrl + "coupon-popup";
    public static final CouponProvider instance = new CouponProvider();
    /**
     * Null until the first response arrives; after a failed request it is replaced with an empty
     * CouponModel.
     */
    public CouponModel model;
    public boolean loaded;
    public String lastToken;

    public static CouponProvider getInstance() {
        return instance;
    }

    public CouponModel getModel() {
        return model;
    }

    /**
     * 获取优惠券
     */
    public void requestCoupon(final boolean isCoupon) {
        // On the success path this listener is handed to the dialog; when a request is skipped or
        // fails, it is called immediately with OK.
        AlListener listener = result -> {
            if (!isCoupon && result.success()) {
                new GiftBubbleProvider().load();
            }
        };


        final String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();

        // Skips the request when data was already loaded and the token is empty or unchanged:
        // loaded with token "a", a call with "a" or an empty token skips, while a call with "b"
        // requests again.
        if (loaded && (TextUtils.isEmpty(token) || Objects.equals(lastToken, token))) {
            listener.onFinished(AlResult.OK);
            return;
        }

        ChainedMap params = OperateProvider.getInstance().getParams();
        Request.post()
                .api(popupUrl)
                .header("mtoken", token)
                .body(params)
                .execute(CouponModel.class, result -> {
                    // Set before the success check, so a failed request also counts as loaded for
                    // this token.
                    loaded = true;
                    lastToken = token;

                    if (result.success()) {
                        model = result.data();
                        // 展示领取弹窗
                        NewCoupon.show2(listener);
                    } else {
                        // An empty model on failure keeps getModel non-null for later callers.
                        model = new CouponModel();
                        listener.onFinished(AlResult.OK);
                    }
                });
    }
}
