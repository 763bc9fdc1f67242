package com.dralelin.sdk;

import com.dralelin.sdk.base.AimiPayParams;

/*
 * 支付相关接口
 * */
public interface AimiIPay {
    //调用支付
    void pay(AimiPayParams payParams);
}
