/*
 * Holds one name/version product token and renders it as text; a null or empty version leaves just
 * the name.
 */
package com.mivaria.operate.support.network;

/**
 * User-Agent 中的一段产品标识，形如 name/version，由 {@link Headers#userAgent()} 追加到系统 User-Agent 之后
 */
public class UserAgent {
    public final String name;
    public final String version;

    public UserAgent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String toString() {
        // Example: ("sdk", "2") gives "sdk/2", while ("sdk", "") and ("sdk", null) give "sdk".
        return version == null || version.length() == 0 ? name : name + "/" + version;
    }
}
