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

    /**
     * A null segment is appended as the text "null".
     */
    public FromPathBuilder append(String segment) {
        pathBuffer.append("-").append(segment);
        return this;
    }

    /** A segment with one parameter: "-segment[key=value]". */
    public FromPathBuilder append(String segment, String key, String value) {
        // append("pay", "id", "7") adds "-pay[id=7]".
        pathBuffer.append("-").append(segment).append("[").append(key).append("=").append(value).append("]");
        return this;
    }

    /** A segment formatted from a pattern and its two arguments. */
    public FromPathBuilder appendFormat(String format, String arg0, String arg1) {
        // appendFormat("%s_%s", "a", "b") adds "-a_b".
        return append(String.format(format, arg0, arg1));
    }

    /**
     * Can be called repeatedly; later appends keep extending the same buffer.
     */
    public String build() {
        return pathBuffer.toString();
    }
}
