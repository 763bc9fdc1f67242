/*
 * Forwards the game's payment request to the channel SDK's recharge call and turns its one result
 * callback into QuickSDK pay notifications. pay validates the order and stores orderID and
 * orderInfo in fields. paySuccessed, payFailed and payCanceled read those fields when the result
 * arrives, so each call to pay replaces the order that later callbacks report. An exception while
 * building or sending the order is reported to ExCollector and becomes a failure notification. One
 * shared instance is reached through getInstance.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IPayAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.utility.AppConfig;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;

@SuppressWarnings("unused")
public class PayAdapter implements IPayAdapter {
    private String TAG = ActivityAdapter.TAG;
    private String orderID;
    private OrderInfo orderInfo;


    /**
     * pay 支付调用
     * 支付成功回调中调用 paySuccessed
     * 支付失败回调中调用 payFailed
     * 支付取消回调中调用 payCanceled
     *
     * @param activity  activity
     * @param orderID   order id
     * @param extrasParams  extras params
     * @param orderInfo order info
     * @param roleInfo  role info
     */
    @Override
    public void pay(Activity activity, String orderID, String extrasParams, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        Log.d(TAG, "pay");

        // Checked before the fields are written, so an order stored by an earlier call is left
        // untouched.
        if(orderInfo == null){
            Log.e(TAG, "pay orderInfo is null error, return");
            payFailed("没有订单信息");
            return;
        }

        // Set before the channel call because the result callbacks read these fields, not the
        // parameters.
        this.orderID = orderID;
        this.orderInfo = orderInfo;

        try {
            CheckGameRoleInfo.setGameRoleInfo(roleInfo);

            // 订单号必须以渠道类型为前缀
            int channelType = AppConfig.getInstance().getChannelType();
            // getOrderId falls back to the CP order ID when orderID is empty, and the result must
            // begin with the decimal form of the channel type. With channel type 12, "12345"
            // passes while "34512" and an empty ID fail, and no channel call is made.
            if(TextUtils.isEmpty(getOrderId()) || !getOrderId().startsWith(channelType + "")){
                payFailed("订单生成失败");
                return;
            }

            // The amount is passed exactly as getAmount returns it. A null roleInfo throws a
            // NullPointerException below, which the catch block turns into a failure notification.
            TheeOperate.recharge(activity, new TheeOrder(
                    // 商品价格
                    orderInfo.getAmount(),
                    // 订单号
                    getOrderId(),
                    // 商品描述
                    orderInfo.getGoodsName()
            ).serverId(roleInfo.getServerID())             // 游戏角色所在服的服务器ID
                    .serverName(roleInfo.getServerName())   // 游戏角色所在服的服务器名称
                    .roleId(roleInfo.getGameRoleID())           // 游戏角色ID
                    .roleName(roleInfo.getGameRoleName())       // 游戏角色名称
                    .roleLevel(roleInfo.getGameRoleLevel()),    // 游戏角色当前等级
                    new TheeListener() {
                        @Override
                        public void onResult(boolean success, int code, String message) {
                            // Success and failure both arrive through this one callback, and a
                            // failure carries the channel's code and message in its text. This
                            // path never calls payCanceled.
                            if (success) {
                                paySuccessed();
                            } else {
                                payFailed("code : " + code + "\tmsg : " + message);
                            }
                        }
                    });
        } catch (Exception e) {
            ExCollector.reportError(e,ExNode.PAY);
            payFailed(e);
        }
    }

    @Override
    public void charge(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {

    }

    @Override
    public String getPayParams() {
        return null;
    }

    // 商品描述
    @SuppressWarnings("unused")
    public String getGoodsDes(){
        StringBuilder sb = new StringBuilder();
        // A count of 1 adds nothing, and any other count is prefixed as digits: count 3 and "Gold"
        // give "3Gold". It reads the stored order, so it only has data after pay has run.
        sb.append((orderInfo.getCount() == 1 ? "" : orderInfo.getCount() + ""));
        sb.append(orderInfo.getGoodsName());
        return sb.toString();
    }

    // 订单号，未传入时使用CP订单号
    @SuppressWarnings("unused")
    public String getOrderId() {
        if(TextUtils.isEmpty(orderID)){
            return orderInfo.getCpOrderID();
        }
        return orderID;
    }

    // 回调地址
    @SuppressWarnings("unused")
    public String getCallbackURL(){
        return AppConfig.getInstance().getConfigValue("callbackUrl");
    }

    public void paySuccessed() {
        Log.d(TAG, "pay success");
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            // Passes the orderID field as the caller supplied it, not the value of getOrderId,
            // together with the CP order ID and extras from the stored order.
            QuickSDK.getInstance().getPayNotifier().onSuccess(orderID, orderInfo.getCpOrderID(), orderInfo.getExtrasParams());
        }
    }

    public void payFailed(Throwable throwable) {
        Log.e(TAG, "pay failed");
        SdkAdapter.printThrowableInfo(throwable);
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            // getMessage may be null here; only the string overload replaces null content with
            // empty text.
            QuickSDK.getInstance().getPayNotifier().onFailed(orderInfo.getCpOrderID(), throwable.getMessage(), "");
        }
    }

    public void payFailed(String content) {
        Log.e(TAG, "pay failed: " + content);
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            // Both values are null-guarded, so this overload can run before any order has been
            // stored.
            QuickSDK.getInstance().getPayNotifier().onFailed(orderInfo == null ? "" : orderInfo.getCpOrderID(), content == null ? "" : content, "");
        }
    }

    public void payCanceled() {
        Log.d(TAG, "pay canceled");
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            QuickSDK.getInstance().getPayNotifier().onCancel(orderInfo == null ? "" : orderInfo.getCpOrderID());
        }
    }

    public static PayAdapter getInstance() {
        return AdapterHolder.adapter;
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and JVM class
     * initialisation makes that creation happen once, even across threads.
     */
    private static class AdapterHolder {
        private static PayAdapter adapter = new PayAdapter();
    }
}
