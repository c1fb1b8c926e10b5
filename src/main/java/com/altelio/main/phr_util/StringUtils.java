/*
 * Reports whether a string is null or has zero length.
 */
package com.altelio.main.phr_util;

public class StringUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.length() < 1;
    }
}
