/*
 * Handles the gate server's reply to an order request. On a zero code it copies the server's
 * timestamp, order id and signature into the caller's AimiPayParams. It then schedules
 * PayResumeTask on the main thread to start the actual payment. Transport failures, non-zero codes
 * and parse errors are all reported through onPayResult with code 11.
 */
package com.dralelin.sdk;

import android.util.Log;

import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.http.ResponseCallback;
import com.dralelin.sdk.utils.LogToFileUtil;

import org.json.JSONObject;

public class OrderPayCallback implements ResponseCallback {
    public final GateRequester requester;
    public final AimiPayParams params;
    public final AimiIPay pay;

    public OrderPayCallback(GateRequester requester, AimiPayParams params, AimiIPay pay) {
        this.requester = requester;
        this.params = params;
        this.pay = pay;
    }

    @Override
    public void onFail() {
        Log.e("MTZXSDK", "pay onFail");
        DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"下单请求出错啦 请联系管理员"));
    }

    @Override
    public void onSuccess(String response) {
        Log.e("MTZXSDK", "getOrderAndPay1:" + response);
        Log.e("MTZXSDK","下单获取结果成功");
        LogToFileUtil.writeLog("MTZXSDK","getOrderAndPay 下单获取结果成功！");
        try {
            JSONObject jsonObject = new JSONObject(response);
            String code = jsonObject.getInt("code") + "";
            if ("0".equals(code)) {
                Log.e("MTZXSDK","下单获取成功");
                    LogToFileUtil.writeLog("MTZXSDK","getOrderAndPay 下单获取成功！");
                JSONObject data = jsonObject.getJSONObject("data");

                // These setters change the same AimiPayParams object the caller passed to
                // payOrder, which PayResumeTask later hands to the pay interface. A missing field
                // throws before any payment starts.
                params.setTimestamp(data.getString("timestamp"));
                params.setOrderid(data.getString("orderid"));
                params.setSign(data.getString("sign"));



                DralelinSdk.getInstance().runMainThread(new PayResumeTask(this));

            } else {
                DralelinSdk.getInstance().onPayResult( new AimiPayResult(11,"下单获取失败"));
            }
        } catch (Exception e) {
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"下单获取出错 请联系管理员"));
            Log.e("MTZXSDK", "下单获取解析出错",e);
            LogToFileUtil.writeLog("MTZXSDK","下单获取解析出错！"+e.toString());
            e.printStackTrace();
        }
    }
}
