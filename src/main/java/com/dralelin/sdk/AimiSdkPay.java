/*
 * Validates a payment request, then routes it either through a gate-server order or straight to
 * the payment plugin taken from slot 2. Each failed check reports code 11 with a message through
 * DralelinSdk and stops. needOrder picks the route and defaults to true.
 */
package com.dralelin.sdk;

import android.util.Log;

import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.utils.AimiStringUtils;

public class AimiSdkPay {
    private AimiIPay iPay;

    private static AimiSdkPay aimiSdkPay;

    private Boolean needOrder = true;

    private String TAG = "MTZXSDK";

    public static AimiSdkPay getInstance() {
        if (aimiSdkPay == null) {
            aimiSdkPay = new AimiSdkPay();
        }
        return aimiSdkPay;
    }

    public void init() {
        iPay = (AimiIPay) PluginManager.getInstance().createPlugin(2);
        Log.e("MTZXSDK", "iPay 初始化成功！");
    }

    public void pay(final AimiPayParams params) {
        Log.e(TAG, "拉起PAY----");
        if (params == null) {
            Log.e(TAG, "payParams is empty");
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"支付参数不能为空"));
            return;
        }
        if (DralelinSdk.getInstance().getLoginResult() == null) {
            Log.e(TAG, "cuid is empty");
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"用户必须登陆才能支付"));
            return;
        }
        if (AimiStringUtils.isEmpty(params.getAmount())){
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"支付金额不能为空"));
            return;
        }
        // For example, "6.00" parses to 6.0 and continues, "six" fails parsing, and "0" or "-1"
        // parse but stop at the check below.
        double amount;
        try {
            amount = Double.parseDouble(params.getAmount());
        }catch (NumberFormatException e){
            e.printStackTrace();
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"支付金额必须为数字"));
            return;
        }
        if (amount <= 0) {
            Log.e(TAG, "money <=0");
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"支付金额必须大于0"));
            return;
        }
        String gateUrl = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl;
        if (AimiStringUtils.isEmpty(gateUrl)) {
            Log.e(TAG, "gateUrl is null");
            DralelinSdk.getInstance().onResult(11,"支付金额必须大于0");
            return;
        }
        // The order path passes the role stored by AimiSdkAccount.submitData, which is null if no
        // role was submitted yet, and hands iPay to GateRequester along with the params.
        if (this.needOrder) {
            GateRequester.getInstance().payOrder(AimiSdkAccount.getInstance().getRoleData(),
                    DralelinSdk.getInstance().getContext(), params, gateUrl, this.iPay);
        } else {
            // Without an order, the plugin receives the params unchanged.
            DralelinSdk.getInstance().runMainThread(new Runnable() {
                public void run() {
                    AimiSdkPay.this.iPay.pay(params);
                }
            });
        }
    }

    /**
     * Boxed flag that must not be null, because pay unboxes it.
     */
    public void setNeedOrder(Boolean needOrder) {
        this.needOrder = needOrder;
    }
}
