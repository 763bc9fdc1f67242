/*
 * Reads each carrier's app credentials from PublicSetting, with an empty string when a key is
 * unset, and gets the exchange URL from ApiProvider. The cm and ct URL methods both ask for the
 * same passport endpoint.
 */
package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.persist.PublicSetting;

/**
 * 运营商认证的应用凭证与凭证换取地址，取自 SDK 设置（sdk_ext.properties / 默认偏好）
 */
public class ClientConfig {

    public String cmId() {
        return PublicSetting.get("sdk_onekey_cm_id", "");
    }

    public String cmKey() {
        return PublicSetting.get("sdk_onekey_cm_key", "");
    }

    public String cmApi() {
        return ApiProvider.getBaseUrl("passport", "onekey-exchange");
    }

    public String ctKey() {
        return PublicSetting.get("sdk_onekey_ct_key", "");
    }

    public String ctSecret() {
        return PublicSetting.get("sdk_onekey_ct_secret", "");
    }

    public String ctApi() {
        return ApiProvider.getBaseUrl("passport", "onekey-exchange");
    }
}
