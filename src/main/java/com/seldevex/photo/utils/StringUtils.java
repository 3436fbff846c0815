/*
 * Emptiness checks that treat null and the empty string alike.
 */
package com.seldevex.photo.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
