package com.milerio.android.terms;

/**
 * Enumeration utilities
 */
public class EnumUtils {

    /**
     * Gets enum key {@link String}
     * 
     * @param enumClass
     * @return String
     */
    public static String qualifiedName(Class<?> enumClass, String enumName) {

        // Example: an enum Color in package a.b with constant RED gives "a.b.Color.RED".
        // getCanonicalName returns null for local or anonymous classes, which yields "null.RED".
        return String.format("%s.%s", enumClass.getCanonicalName(), enumName);
    }

    /**
     * Converts an {@link Enum} to qualified {@link String}
     * 
     * @param enumVal
     * @return {@link String}
     */
    public static String enumKey(Enum<?> enumVal) {

        // getClass() of a constant that has its own body is an anonymous subclass, so the prefix
        // may differ from the declaring enum's name.
        return qualifiedName(enumVal.getClass(), enumVal.name());
    }

    /**
     * Parse {@link Enum} from {@link String}
     * 
     * @param enumClass
     * @param sParam
     * @return Parsed enumeration
     */
    public static <T extends Enum<T>> T parseEnumKey(Class<T> enumClass, String sParam) {

        if (enumClass == null)
            throw new NullPointerException("enumType == null");
        if (sParam == null)
            throw new NullPointerException("sParam == null");
        // Only the part after the last '.' is used, so the class prefix is never checked; a
        // trailing '.' or a string without a dot is rejected.
        final int pos = sParam.lastIndexOf('.');
        if (pos < 0 || pos >= sParam.length() - 1)
            throw new IllegalArgumentException(String.format("Invalid parameter: %s", sParam));

        return Enum.valueOf(enumClass, sParam.substring(pos + 1));
    }

}
