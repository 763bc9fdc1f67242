package com.mivaria.operate.impl.floater;

import com.mivaria.operate.support.AlLog;

/**
 * <p>
 * Hands the floating window's errors to the handler set, or logs them
 */
public class ExceptionHandlerDelegate {
    /**
     * Static, so there is one handler per process. Setting it to null falls back to logging.
     */
    public static ExceptionHandler handler;

    public static void setHandler(ExceptionHandler exceptionHandler) {
        handler = exceptionHandler;
    }

    public static void handle(Throwable throwable) {
        if (handler != null) {
            handler.handle(throwable);
        } else {
            AlLog.e(throwable, "[GT] floater error: %s", throwable.getMessage());
        }
    }
}
