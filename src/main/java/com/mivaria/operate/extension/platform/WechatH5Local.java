package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class WechatH5Local extends AbsPayImpl {
    public static final String WECHAT_SCHEME = "weixin://";

    public WechatH5Local() {}

    @Override
    public boolean isPaid(JSONObject o) {
        return new JSONLint()
                .notEmpty("order_id")
                .notEmpty("url")
                .on(o);
    }

    @Override
    public AlResult<Void> validatePayment() {
        // When Device.isOhNext() is true, the install check is skipped.
        if (Device.isOhNext()) {
            return AlResult.OK;
        }

        if (AlChecker.isWechatInstalled()) {
            return AlResult.OK;
        } else {
            return new AlResult<Void>(3, false, Res.string("thee_ope_pay_impl_wechat_not_installed"));
        }
    }

    @Override
    public void processPayment(Activity activity, PlatformOrder o, JSONObject data, AlListener<PayStatus> listener) {
        String url = data.optString("url");

        AlLog.v("*********: load wechat h5 url: %s", url);
        // optString returns "" for a missing url, which fails this check and is reported as code
        // 3.
        if (url.startsWith(WECHAT_SCHEME)) {
            launchWechat(activity, url, listener);
        } else {
            listener.onFinished(toPayStatus(new AlResult(3, false, Res.string("thee_ope_pay_impl_wechat_error_miss_protocol"))));
        }

        // The progress indicator is dismissed after either branch.
        dismissProgress();
    }

    public final void launchWechat(Activity wrapper, String url, AlListener<PayStatus> listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            // Limiting the intent to one package means startActivity throws when that app cannot
            // handle the URL, and the catch below reports that.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(url));
            wrapper.startActivity(intent);

            AlContext.Options options = AlContext.options();
            wrapper.overridePendingTransition(options.startInAnim, options.startOutAnim);

            // A successful launch only hands the payment over, so the result is processing and the
            // outcome is left to later inquiries.
            listener.onFinished(toPayStatus(new AlResult(2, true, Res.string("thee_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            listener.onFinished(toPayStatus(new AlResult(3, false, Res.string("thee_ope_pay_impl_wechat_not_launched"))));
            logLaunchFailure(e, intent);
        }
    }

    public final void logLaunchFailure(Exception e, Intent intent) {
        Bundle extra = intent.getExtras();
        // Sends the intent's extras and the exception text as the launch_app event, then logs the
        // failure locally.
        new OpeExpReport()
                .event("pay.third.wechat.launch_app")
                .data(String.valueOf(extra))
                .error(e.toString())
                .send();

        AlLog.e(e, "launch wechat app failed: %s", e.getMessage());
    }
}
