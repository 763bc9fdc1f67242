/*
 * Pay implementation that hands each payment request, together with the activity given at
 * construction, to QUICKSDKAdapter.toSdkPay.
 */
package com.dralelin.sdk;

import android.app.Activity;

import com.dralelin.sdk.base.AimiPayParams;

public class QUICKPay implements AimiIPay {
    private Activity context;
    public QUICKPay(Activity context) {
        this.context=context;
    }

    @Override
    public void pay(AimiPayParams payParams) {
        QUICKSDKAdapter.getInstance().toSdkPay(payParams,context);
    }
}
