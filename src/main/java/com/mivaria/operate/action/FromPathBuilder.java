package com.mivaria.operate.action;

/**
 * Builds the dash-separated trace path handed to the vending app ("intent_external_trace"): it
 * starts with "sdk" and each append adds one "-" segment, e.g. "sdk-pay-iab".
 */
public class FromPathBuilder {

    public final StringBuilder pathBuffer;

    public FromPathBuilder() {
        pathBuffer = new StringBuilder("sdk");
    }

    public FromPathBuilder append(String segment) {
        pathBuffer.append("-").append(segment);
        return this;
    }

    public String build() {
        return pathBuffer.toString();
    }
}
