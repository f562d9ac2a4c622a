/*
 * Prefixes a bare permission name with the platform's permission namespace.
 */
package com.jalnoren.utils;

public class StringUtil {

    /**
     * "RECORD_AUDIO" gives "android.permission.RECORD_AUDIO".
     */
    public static String getPermission(String name) {
        return "android.permission." + name;
    }
}
