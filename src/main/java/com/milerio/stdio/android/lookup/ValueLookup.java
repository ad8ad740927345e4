/*
 * Looks up a key in parallel key and value arrays, returning the first non-empty matched value or
 * an empty string.
 */
package com.milerio.stdio.android.lookup;

import com.milerio.stdio.util.StringUtil;

public class ValueLookup {

    public static String findValue(final String[] values, final String[] keys, final String key) {
        String value = "";
        for (int index = 0; index < keys.length && StringUtil.isEmpty(value); index++) {
            if (keys[index].equals(key)) {
                value = values[index];
            }
        }
        return value;
    }
}
