package com.mivaria.operate.recharge;

/**
 * State of a payment: code (0 paid, 1 cancelled, 2 processing, else failed), its message and the
 * string resources of the details and tips shown for it.
 */
public class PayStatus {
    /**
     * Codes follow the class comment. Any value other than 0, 1 or 2 counts as failed.
     */
    public int code;
    public String message;
    public int details;
    public int tips;
    public int tipsCode;

    /**
     * Only the code is set here. The message stays null, and details, tips and tipsCode stay 0,
     * until the chained setters are called.
     */
    public PayStatus(int code) {
        this.code = code;
    }

    public PayStatus setCode(int code) {
        this.code = code;
        return this;
    }

    public PayStatus setMessage(String message) {
        this.message = message;
        return this;
    }

    public PayStatus setDetails(int details) {
        this.details = details;
        return this;
    }

    /**
     * A tip and its tipsCode are always set together.
     */
    public PayStatus setTips(int tips, int tipsCode) {
        this.tips = tips;
        this.tipsCode = tipsCode;
        return this;
    }

    @Override
    public String toString() {
        return "PayStatus{code=" + code + ", message=" + message + '}';
    }
}
