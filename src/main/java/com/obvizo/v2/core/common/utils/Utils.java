/*
 * True only for a non-null, non-empty string; blank spaces count as valid.
 */
package com.obvizo.v2.core.common.utils;

public class Utils
{
    public static boolean isStringValid(String value)
    {
        return value != null && !value.isEmpty();
    }
}
