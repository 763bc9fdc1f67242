/*
 * Immutable snapshot of a pre-login attempt: the result code, the message, the carrier type and a
 * validity flag. Whoever builds the snapshot decides the flag, and both providers build a new one
 * on every getStatus call.
 */
package com.mivaria.operate.account.onekey.api;

/**
 * 预取号状态：code 0 且未过期时可拉起授权页
 */
public class PreLoginStatus {
    public final int code;
    public final String message;
    public final String operatorType;
    public final boolean valid;

    public PreLoginStatus(int code, String message, String operatorType, boolean valid) {
        this.code = code;
        this.message = message;
        this.operatorType = operatorType;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getOperatorType() {
        return operatorType;
    }
}
