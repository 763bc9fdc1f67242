/*
 * Holds the result of the emulator check, set once in the constructor: whether an emulator or
 * container was found, the primary ABI and the container flag.
 */
package com.mivaria.operate.impl.support;

/**
 * <p>
 * What the emulator check found
 */
public class EmulatorInfo {
    public final boolean detected;
    public final String abi;
    public final boolean isulad;

    public EmulatorInfo(boolean detected, String abi, boolean isulad) {
        this.detected = detected;
        this.abi = abi;
        this.isulad = isulad;
    }

    public String describe() {
        // Gives text such as "abi=arm64-v8a;isulad=false".
        return "abi=" + abi + ";isulad=" + isulad;
    }
}
