/*
 * Carries the outcome of a payment: an int error code, its message, an external trade number and a
 * product id, each read and written through plain accessors.
 */
package com.dralelin.sdk.base;

public class AimiPayResult {
    //---------------------------------------------------------------------------
    // 变量
    //---------------------------------------------------------------------------
    /**
     * code 错误码
     */
    private int errorCode;

    /**
     * result 错误码对应的提示信息
     */
    private String result;;
    /**
     * Neither constructor sets this field or productId, so both stay null until their setters run.
     */
    private String externalTradeNo;
    private String productId;

    //---------------------------------------------------------------------------
    // 方法函数
    //---------------------------------------------------------------------------
    public int getErrorCode() {
        return errorCode;
    }

    public String getExternalTradeNo() {
        return externalTradeNo;
    }

    public String getProductId() {
        return productId;
    }

    public String getResult() {
        return result;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setExternalTradeNo(String externalTradeNo) {
        this.externalTradeNo = externalTradeNo;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setResult(String result) {
        this.result = result;
    }
    //---------------------------------------------------------------------------
    // 构造方法
    //---------------------------------------------------------------------------
    public AimiPayResult() {
    }

    /**
     * Sets the code and the message together; the other two fields are left null.
     */
    public AimiPayResult(int errorCode, String result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    /**
     * Leaves the message null, so getResult returns null for results built this way. The no-arg
     * constructor likewise leaves errorCode at 0 until setErrorCode is called.
     */
    public AimiPayResult(int errorCode) {
        this.errorCode = errorCode;
    }

}
