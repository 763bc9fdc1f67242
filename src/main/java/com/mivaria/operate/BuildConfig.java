package com.mivaria.operate;

/**
 * <p>
 * Build constants of the operate SDK
 */
public final class BuildConfig {
    public static final int VERSION_CODE = 588;
    public static final String VERSION_NAME = "1.11.0";
}
