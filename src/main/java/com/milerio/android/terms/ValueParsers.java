package com.milerio.android.terms;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of utilities to parse some fundamental objects
 */
public class ValueParsers {

    /**
     * Parses a {@link Boolean} value from a {@link String}
     * 
     * @param sValue
     *            The {@link String} to parse
     * @param defaultValue
     *            The default value if an error occurred
     * @return The parsed {@link Boolean}
     */
    public static Boolean parseBoolean(String sValue, Boolean defaultValue) {
        // Boolean.valueOf never fails, so the default applies only to null input; unknown text
        // gives false.
        return (sValue != null) ? Boolean.valueOf(sValue) : defaultValue;
    }

    /**
     * Parses a {@link Boolean} value from a string object
     * 
     * @param value
     *            The string value to parse
     * @param defaultValue
     *            The default value if an error occurred
     * @return The parsed boolean value
     */
    public static Boolean parseBoolean(Object value, Boolean defaultValue) {

        return parseBoolean(value == null ? null : value.toString(), defaultValue);
    }

    /**
     * Parses a {@link Integer} value from a {@link String}
     * 
     * @param sValue
     *            The {@link String} to parse
     * @param defaultValue
     *            The default value if an error occurred
     * @return The parsed {@link Integer}
     */
    public static Integer parseInteger(String sValue, Integer defaultValue) {
        if (null != sValue)
            try {
                // Leading or trailing whitespace and values outside int range make parsing fail,
                // and the default is returned.
                return Integer.valueOf(sValue);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        return defaultValue;
    }

    /**
     * Parses a {@link Long} value from a {@link String}
     * 
     * @param sValue
     *            The {@link String} to parse
     * @param defaultValue
     *            The default value if an error occurred
     * @return The parsed {@link Long}
     */
    public static Long parseLong(String sValue, Long defaultValue) {

        if (null != sValue)
            try {
                return Long.valueOf(sValue);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        return defaultValue;
    }

    /**
     * Parses a {@link Set<String>} value from a {@link String}
     * 
     * @param sValue
     *            The source {@link String}
     * @param delimiters
     *            The splitting regular expression
     * @param defaultSet
     *            The default {@link Set<String>} if the string is null
     * @see #joinSet(Set, String)
     */
    public static Set<String> parseSet(String sValue, String delimiters, Set<String> defaultSet) {

        if (null != sValue) {

            final Set<String> set = new HashSet<String>();
            // The delimiter is a regular expression, so characters such as '|' or '.' must be
            // escaped. Duplicates collapse, and an empty input gives a set containing "".
            Collections.addAll(set, sValue.split(delimiters));

            return set;
        }

        return defaultSet;
    }

    /**
     * Converts a {@link Set<String>} to a {@link String} by joining all elements
     * 
     * @param set
     *            The source {@link Set<String>}
     * @param delimiters
     *            The delimiter to add between elements
     * @return A {@link String} that contains all items separated by the given delimiter
     */
    public static String joinSet(Set<String> set, String delimiters) {

        String sValue = null;
        if (null != set) {
            final StringBuilder sb = new StringBuilder();

            boolean first = true;
            // Element order follows the set's iteration order, which for a HashSet is unspecified.
            for (String s : set) {

                // Separator
                if (first) {
                    first = false;
                } else {
                    sb.append(delimiters);
                }
                sb.append(s);
            }
            sValue = sb.toString();
        }
        return sValue;

    }

    /**
     * Parses an {@link Enum} value from a {@link String}
     *
     * @param enumClass
     *            the enumeration class
     * @param enumName
     *            The enumeration constant name
     * @param defaultValue
     *            The default value if no constant matches or if the string is null
     * @return The parsed {@link Enum} or the default value
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> enumClass, String enumName, T defaultValue) {
        T result = defaultValue;
        if (null != enumName) {
            try {
                // The match is exact and case-sensitive; unknown names give the default.
                result = Enum.valueOf(enumClass, enumName);
            } catch (IllegalArgumentException e) { // Nothing to do
            }
        }

        return result;
    }

    /**
     * Gets enum key {@link String}
     *
     * @param enumVal
     * @return enum's {@link String}
     */
    public static String enumName(Enum<?> enumVal) {
        return enumVal.name();
    }
}
