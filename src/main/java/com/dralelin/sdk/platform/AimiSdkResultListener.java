package com.dralelin.sdk.platform;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayResult;

/**
 * Results the SDK reports to the game: login, pay, plain result codes (AimiSDKCode) and account
 * switch.
 */
public interface AimiSdkResultListener {
    void onLoginResult(AimiLoginResult result);

    void onPayResult(AimiPayResult result);

    void onResult(int code, String msg);

    /**
     * Carries its own code and message alongside the login result.
     */
    void onSwitchAccountResult(int code, AimiLoginResult result, String msg);
}
