/*
 * Shared base for payments that hand off to an external app by URL. checkChannel requires that app
 * to be installed unless Device.isOhNext() is true. launchWechat opens the URL in the app and
 * reports the payment as pending right away.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;

public abstract class WechatBase extends AbsPayImpl {

    public final void launchWechat(Activity activity, String url, AlListener<PayStatus> listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The intent is limited to one package, so if that app can't take the URL, startActivity
        // throws instead of another app opening it.
        try {
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);

            AlContext.Options options = AlContext.options();
            activity.overridePendingTransition(options.startInAnim, options.startOutAnim);

            // Reported straight after the launch; the outcome in the other app is not awaited
            // here.
            notifyProcessing(listener);
        } catch (Exception e) {
            // The listener gets the code 3 failure before the error report with the intent's
            // contents is sent.
            listener.onFinished(toPayResult(new AlResult<>(3, false,
                    Res.string("thee_ope_pay_impl_wechat_not_launched"))));

            reportLaunchError(e, intent);
        }
    }

    public final void reportLaunchError(Exception e, Intent intent) {
        new OpeExpReport().setKey("pay.third.wechat.launch_app")
                .setExtra(Misc.toJSONObject(intent))
                .setMessage(e.toString())
                .send();
        AlLog.e(e,"use intent exception: %s",e.getMessage());
    }

    public void notifyProcessing(AlListener<PayStatus> listener) {
        listener.onFinished(toPayResult(new AlResult<>(2, true,
                Res.string("thee_ope_pay_status_processing_details"))));
    }

    @Override
    public AlResult<Void> checkChannel(String pay_channel) {
        if (Device.isOhNext()) {
            return AlResult.OK;
        }
        if (AlChecker.isWechatInstalled()) {
            return AlResult.OK;
         }
        return new AlResult<>(3, false,
                Res.string("thee_ope_pay_impl_wechat_not_installed"));
    }

}
