// Stand-in for an unknown channel library (com.m.channel): plain, called members only. A
// reversible text encoding (UTF-8 bytes in URL-safe Base64); null and bad input give "".
package com.m.channel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class XBoxUtils {

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String code) {
        if (code == null) {
            return "";
        }
        try {
            return new String(Base64.getUrlDecoder().decode(code.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
