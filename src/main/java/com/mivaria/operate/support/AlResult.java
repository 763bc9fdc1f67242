/*
 * Immutable result value whose constructors set a code, a success flag, either a literal message
 * or a string resource id, and data. The copy constructors take everything but the data from
 * another result, so the same outcome can carry a different payload; message() resolves a resource
 * only when read, through Res.
 */
package com.mivaria.operate.support;

/**
 * The outcome of an operation: a code, a success flag, a message (text, or a string resource
 * resolved when read) and optional data.
 */
public class AlResult<T> {
    /**
     * Shared raw-typed constants with codes 0 and -1 and null data.
     */
    public static final AlResult OK = new AlResult(0, true, "success");
    public static final AlResult BAD = new AlResult(-1, false, "failure");

    private final int code;
    private final boolean success;
    private final String message;
    /**
     * 0 means no resource; it is read only when message is null.
     */
    private final int messageRes;
    private final T data;

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int messageRes) {
        this(code, success, messageRes, null);
    }

    public AlResult(int code, boolean success, int messageRes, T data) {
        this.code = code;
        this.success = success;
        // message stays null so that message() falls back to the resource.
        this.message = null;
        this.messageRes = messageRes;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.messageRes = 0;
        this.data = data;
    }

    public AlResult(AlResult<?> src) {
        this(src, null);
    }

    /**
     * Copies the outcome but not the data, e.g. turning an AlResult<String> failure into an
     * AlResult<Integer> with the same code and message.
     */
    public AlResult(AlResult<?> src, T data) {
        this.code = src.code;
        this.success = src.success;
        this.message = src.message;
        this.messageRes = src.messageRes;
        this.data = data;
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        // A literal message wins; when neither is set, null is returned.
        if (message == null && messageRes != 0) {
            return Res.getString(messageRes);
        }
        return message;
    }

    public T data() {
        return data;
    }

    /** Codes 183 (network), 184 (no connection) and 187 (timeout) tell that the server was not reached. */
    public boolean isNetworkError() {
        return code == 183 || code == 184 || code == 187;
    }

    @Override
    public String toString() {
        // Goes through message(), so a resource-based message is resolved here and needs the app
        // context.
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message() + ", data=" + data + '}';
    }
}
