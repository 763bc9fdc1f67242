package com.mivaria.operate.impl.floater;

/**
 * <p>
 * Receives the floating window's errors
 */
public interface ExceptionHandler {
    /**
     * Called with each error passed to ExceptionHandlerDelegate.handle.
     */
    void handle(Throwable throwable);
}
