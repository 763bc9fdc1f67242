/*
 * Connects the QuickSDK channel to DralelinSdk. initSDK keeps the activity and, through initApp,
 * registers notifiers for init, login, logout, account switch, payment and exit around the
 * Sdk.init call, then calls Sdk onCreate. Most notifiers forward their outcome to DralelinSdk as a
 * numeric code and message. A successful login instead hands uid, token, username and channel to
 * AimiSdkAccount for server login. A successful account switch parks the new user in curuserInfo,
 * and the next login() call consumes it instead of opening the QuickSDK login.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.utils.AimiSDKConfigData;
import com.dralelin.sdk.utils.AimiStringUtils;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter that wires the QuickSDK channel into DralelinSdk, turning QuickSDK notifier callbacks
 * into DralelinSdk result codes.
 */
public class QUICKSDKAdapter {
    /**
     * Lazily created shared instance; getInstance builds it on the first call, with no locking.
     */
    private static QUICKSDKAdapter instance = null;

    public static QUICKSDKAdapter getInstance() {
        if (instance == null) {
            instance = new QUICKSDKAdapter();
        }
        return instance;
    }

    /**
     * Null until initSDK runs. The login paths pass this stored activity to getLoginApi, not the
     * one given to login.
     */
    Activity context = null;

    /**
     * initApp runs first, so Sdk.init and the notifiers are already in place when Sdk onCreate is
     * called.
     */
    protected void initSDK(final Activity activity, AimiSDKConfigData data) {
        this.context = activity;
        initApp(activity, data);
        Sdk.getInstance().onCreate(activity);
    }

    /**
     * Both productCode and productKey must be non-empty. Otherwise no notifier is registered,
     * Sdk.init is not called, and code 2 is reported at the end.
     */
    private void initApp(final Activity activity, AimiSDKConfigData data) {
        String productCode = data.getString("productCode");
        String productKey = data.getString("productKey");
        if (!AimiStringUtils.isEmpty(productCode)
                && !AimiStringUtils.isEmpty(productKey)) {

            // The init notifier is registered before Sdk.init is called; all other notifiers are
            // registered after it.
            QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
                @Override
                public void onSuccess() {
                    Log.e("MTZXSDK", "QUICK 初始化成功");
                    DralelinSdk.getInstance().onResult(1, "初始化成功");

                }

                @Override
                public void onFailed(String msg, String trace) {
                    // Code 1 means init succeeded and code 2 means it failed; msg and trace from
                    // the failure are not passed on.
                    DralelinSdk.getInstance().onResult(2, "初始化失败");
                }
            });

            Sdk.getInstance().init(activity, productCode, productKey);
            QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
                @Override
                public void onSuccess(UserInfo userInfo) {

                    Log.e("MTZSDK-QUICK", userInfo.getUID());
                    // Success goes on to server login with auth "login". Cancel and failure both
                    // report code 5, with only the message text telling them apart.
                    getLoginApi(userInfo, context, "login");
                }

                @Override
                public void onCancel() {
                    DralelinSdk.getInstance().onResult(5, "登录取消");
                }

                @Override
                public void onFailed(String msg, String trace) {
                    DralelinSdk.getInstance().onResult(5, "登录失败");
                }
            });


            QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
                @Override
                public void onSuccess() {
                    Log.e("MTZXSDK", "登出成功====");
                    // Logout success reports code 8 and failure reports code 9.
                    DralelinSdk.getInstance().onResult(8, "登出成功");
                }

                @Override
                public void onFailed(String msg, String trace) {
                    // 退出账号失败
                    DralelinSdk.getInstance().onResult(9, "登出失败");
                }
            });
            QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
                @Override
                public void onSuccess(UserInfo userInfo) {

                    Log.e("MTZSDK-QUICK2", userInfo.getUID());
                    // The switched-to user is kept for the next login() call, and code 8 is
                    // reported, the same code as a logout success. Cancel and failure both report
                    // switch result 29 with a null user.
                    curuserInfo = userInfo;
                    // 切换账号成功
                    DralelinSdk.getInstance().onResult(8, "登出成功");
                }

                @Override
                public void onCancel() {
                    DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号失败");

                }

                @Override
                public void onFailed(String msg, String trace) {
                    // 切换账号失败
                    DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号失败");
                }
            });


            QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
                @Override
                public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                    AimiPayResult aimiPayResult = new AimiPayResult(10, "支付成功");
                    // Only the success result carries cpOrderID as its external trade number.
                    // Cancel (code 20) and failure (code 11) carry no order id.
                    aimiPayResult.setExternalTradeNo(cpOrderID);
                    Log.e("MTZXSDK", "支付成功");
                    DralelinSdk.getInstance().onPayResult(aimiPayResult);


                }

                @Override
                public void onCancel(String cpOrderID) {
                    DralelinSdk.getInstance().onPayResult(new AimiPayResult(20, "支付取消"));
                }

                @Override
                public void onFailed(String cpOrderID, String msg, String trace) {
                    AimiPayResult aimiPayResult = new AimiPayResult(11, "支付失败");
                    DralelinSdk.getInstance().onPayResult(aimiPayResult);
                }
            });
            QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
                @Override
                public void onSuccess() {

                    // Code 16 is reported before System.exit(0) ends the process; an exit failure
                    // reports code 26 and the app keeps running.
                    DralelinSdk.getInstance().onResult(16, "退出成功");
                    System.exit(0);

                }

                @Override
                public void onFailed(String msg, String trace) {
                    DralelinSdk.getInstance().onResult(26, "退出失败");
                }
            });

            // Returning here skips the empty-key error report below.
            return;
        }
        Log.e("MTZXSDK", "QUICK productCode或者productKey 为空");
        DralelinSdk.getInstance().onResult(2, "SDK初始化失败");
    }


    protected void login(final Activity activity, AimiSDKConfigData data) {

        Log.e("MTZXSDK", "调用 QUICK login");
        // A pending switched account is sent straight to server login and then cleared, so the
        // following call opens the QuickSDK login again. The User.login result arrives later
        // through the LoginNotifier.
        if (curuserInfo != null) {
            getLoginApi(curuserInfo, context, "login");
            curuserInfo = null;
        } else {
            User.getInstance().login(activity);
        }
    }

    /**
     * Written only by a switch-account success and read and cleared by login.
     */
    private UserInfo curuserInfo;


    protected void logout(Activity activity) {
        User.getInstance().logout(activity);
    }

    protected void exit(Activity activity) {

        Log.e("MTZXSDK", "调用EXIT===");
        // When QuickSDK shows its own exit dialog, the outcome arrives through the ExitNotifier.
        // Otherwise code 15 tells the game to run its own exit flow.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(activity);
        } else {
            Log.e("MTZXSDK", "调用研发自己的退出逻辑===");
            DralelinSdk.getInstance().onResult(15, "渠道不存在退出");
        }
    }

    private void getLoginApi(UserInfo value, Activity activity, String auth) {
        Map<String, String> parammap = new HashMap<>();
        parammap.put("uid", value.getUID());
        parammap.put("token", value.getToken());
        parammap.put("username", value.getUserName());
        // channelType comes from the "channel" key of the QuickSDK extras config; auth is passed
        // through unchanged.
        parammap.put("channelType", Extend.getInstance().getExtrasConfig("channel"));
        AimiSdkAccount.getInstance().getSDKLoginApi(parammap, activity, auth);
    }

    protected void submitData(AimiRoleData data, Activity activity) {


        // Only role types "1", "2" and "3" are forwarded, and any other type is ignored without a
        // report. A null role type or sex throws NullPointerException.
        if (data.getRoleType().equals("1")
                || data.getRoleType().equals("2")
                || data.getRoleType().equals("3")) {

            GameRoleInfo role = new GameRoleInfo();
            role.setServerID(data.getServerId());
            role.setServerName(data.getServerName());
            role.setGameRoleName(data.getRoleName());
            role.setGameRoleID(data.getRoleId());
            role.setGameBalance(data.getBalance());
            role.setVipLevel(data.getVip());
            role.setGameUserLevel(data.getLevel());
            role.setPartyName(data.getPartyName());
            role.setRoleCreateTime(data.getRoleCreateTime());
            role.setPartyId(data.getPartyId());
            // Sex "1" maps to male, "2" to female, and any other value to unknown.
            if (data.getSex().equals("1")) {
                role.setGameRoleGender("男");
            } else if (data.getSex().equals("2")) {
                role.setGameRoleGender("女");
            } else {
                role.setGameRoleGender("未知");
            }
            role.setGameRolePower(data.getPower());
            role.setPartyRoleId(data.getPartyRoleId());
            role.setPartyRoleName(data.getPartyRoleName());
            role.setProfessionId(data.getJobID());
            role.setProfession(data.getJob());

            role.setFriendlist(data.getFriendList());
            // Type "1" passes true as the third argument of setGameRoleInfo, while types "2" and
            // "3" pass false.
            if (data.getRoleType().equals("1")) {
                User.getInstance().setGameRoleInfo(activity, role, true);
            } else {
                User.getInstance().setGameRoleInfo(activity, role, false);
            }
            Log.e("MTZXSDK", "QK提交角色信息成功");
        }


    }

    /**
     * Builds a reduced GameRoleInfo and an OrderInfo from payParams. The payment result arrives
     * later through the PayNotifier.
     */
    protected void toSdkPay(AimiPayParams payParams, Activity activity) {
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID(payParams.getServerid());
        role.setServerName(payParams.getServername());
        role.setGameRoleName(payParams.getRolename());
        role.setGameRoleID(payParams.getRoleid());
        role.setGameUserLevel(payParams.getLevel());
        role.setVipLevel(payParams.getVip());
        role.setGameBalance(payParams.getBalance());
        role.setPartyName(payParams.getPartyName());
        role.setRoleCreateTime(payParams.getRoleCreateTime());
// 商品信息
        OrderInfo order = new OrderInfo();
        order.setCpOrderID(payParams.getOrderid()); // 此次交易唯一标识
        order.setGoodsName(payParams.getProductname());// 商品名称
        order.setGoodsDesc(payParams.getProductDesc());// 商品描述
        order.setCount(payParams.getCount()); // 购买数量，如：购买6枚钻石，这里是6
        // The amount string is parsed as a double, so "6.00" becomes 6.0. Null throws
        // NullPointerException and non-numeric text throws NumberFormatException before pay is
        // reached.
        order.setAmount(Double.parseDouble(payParams.getAmount())); // 价格，如：6元 这里就是6.00
        order.setGoodsID(payParams.getProductid());// 商品ID
        order.setExtrasParams(payParams.getRemarks());
        Payment.getInstance().pay(activity, order, role); // 调起支付接口

    }


}
