package com.dralelin.sdk.utils;

public class AimiArrays {
    /**
     * True when the array holds a string equal to s.
     */
    public static boolean contain(String[] arr, String s) {
        if (arr == null) {
            return false;
        }
        for (String item : arr) {
            // A null s matches a null item, and null entries never throw.
            if (item == null ? s == null : item.equals(s)) {
                return true;
            }
        }
        return false;
    }
}
