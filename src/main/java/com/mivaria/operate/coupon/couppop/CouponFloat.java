/*
 * Lazily created singleton that controls a single coupon floating view. showCoupon, refreshCoupon
 * and dismissCoupon each post their work to the activity's UI thread and log any Throwable instead
 * of passing it on. The constructor registers the instance as a user observer, and on logout the
 * view is dismissed.
 */
package com.mivaria.operate.coupon.couppop;

import android.app.Activity;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CouponFloat implements Observer {

    /**
     * Created on the first getInstance call.
     */
    public static CouponFloat instance = null;
    public CouponFloatView view;

    public static CouponFloat getInstance(){
        if (instance == null) {
            instance = new CouponFloat();
        }
        return instance;
    }

    public CouponFloat() {
        // Registration happens on construction, so logout handling works as soon as the instance
        // exists.
        OperateProvider.getInstance().addUserObserver(this);
    }

     /**
     * 展示优惠券浮窗界面
     * @param mActivity activity
     * @param jsonObject coupon_pop信息
     */
    public void showCoupon(Activity mActivity,JSONObject jsonObject) {
        // A null coupon_pop object is ignored, and nothing is posted to the UI thread.
        if (jsonObject == null) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            try {
                // The view is created once and reused for later shows and refreshes.
                if (view == null) {
                    view = new CouponFloatView();
                }
                view.show(mActivity, jsonObject);
            } catch (Throwable e) {
                AlLog.e(e, "exception: %s", e.getMessage());
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            // Only logout dismisses the float; other login statuses are ignored.
            if(status == UserProvider.LoginStatus.onLogout) {
                handleLogout();
            }
        }
    }

    /**
     *刷新优惠券浮窗界面
     * @param mActivity activity
     * @param jsonObject coupon_pop信息
     */
    public void refreshCoupon(Activity mActivity,JSONObject jsonObject){
        if (jsonObject == null) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            try {
                // Unlike showCoupon, this never creates a view: the refresh happens only when a
                // view exists and the static isShowing flag is set.
                if(view != null && CouponFloatView.isShowing) {
                    view.show(mActivity, jsonObject);
                }
            } catch (Throwable e) {
                AlLog.e(e, "exception: %s", e.getMessage());
            }
        });
    }
    /**
     * 销毁优惠券浮窗界面
     */
    public void dismissCoupon(Activity mActivity){
        mActivity.runOnUiThread(() -> {
            try {
                // The view instance is kept after dismiss, so a later showCoupon reuses it.
                if(view != null){
                    view.dismiss();
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        });
    }

    /**
     * 用户退出时销毁优惠券浮窗界面
     */
    public void handleLogout(){
        // Runs on the notifying thread directly, unlike the other methods, which post to the UI
        // thread.
        try {
            if(view != null){
                view.dismiss();
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }
}
