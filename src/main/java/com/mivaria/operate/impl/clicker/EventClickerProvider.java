package com.mivaria.operate.impl.clicker;

/**
 * <p>
 * Kinds of clicker schemes
 */
public class EventClickerProvider {
    /** Taps on fixed spots. */
    public static final int TYPE_CLICK = 1;
    /** Recorded touches played back. */
    public static final int TYPE_RECORD = 2;
}
