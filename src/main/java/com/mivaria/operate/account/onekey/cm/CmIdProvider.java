/*
 * Translates the login SDK's result codes into the codes the rest of login uses.
 */
package com.mivaria.operate.account.onekey.cm;

 class CmIdProvider {

    public static final int CODE_SUCCESS = 103000;
    public static final int CODE_ERROR_MAPPED = 200020;

    public CmIdProvider() {
    }

    // 将移动SDK的返回码映射为统一返回码，0 时使用默认值
    public static int mapResultCode(int resultCode, int defaultValue) {
        // For example, 103000 becomes 0, 200020 becomes 80200, 0 becomes defaultValue, and 80104
        // passes through unchanged.
        if (resultCode == CODE_SUCCESS) {
            resultCode = 0;
        } else if (resultCode ==CODE_ERROR_MAPPED) {
            resultCode = 80200;
        } else if (resultCode == 0) {
            resultCode = defaultValue;
        }
        return resultCode;
    }
}
