// Stand-in for the channel library's code box (com.m.channel.XBoxUtils): turns a login code into the
// text kept in the shared code file and back. Plain reversible Base64 of the UTF-8 text; null or
// undecodable input gives "".
package com.m.channel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class XBoxUtils {

    private XBoxUtils() {
    }

    public static String encode(String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        return Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String box) {
        if (box == null || box.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.getDecoder().decode(box), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
