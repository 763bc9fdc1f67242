/*
 * Signs a request by joining values with & in the order given and passing the result to Sign.md5.
 */
package com.mivaria.operate.account.onekey.main;

import android.text.TextUtils;

import com.mivaria.operate.support.security.Sign;

/**
 * 凭证换取请求的签名：按给定顺序以 & 连接各值后取 MD5
 */
public class Api {
    public static String sign(String[] values) {
        String[] parts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Null becomes an empty string, so {"a", null, "b"} joins to "a&&b" and the number of
            // separators stays fixed.
            parts[i] = values[i] == null ? "" : values[i];
        }
        return Sign.md5(TextUtils.join("&", parts));
    }
}
