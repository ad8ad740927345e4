package com.milerio.commons.datetime;

/**
 * Base 64 text form of binary values (used by the Converter).
 */
public class Base64 {

    /** Decodes base 64 text into bytes; line breaks and blanks are skipped. */
    public static byte[] decode(String text) throws FormatException {
        try {
            // The basic JDK decoder rejects any character outside the base 64 alphabet, so
            // whitespace is stripped before decoding.
            return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            // Only the decoder's message is carried over, not the original exception.
            throw new FormatException(e.getMessage());
        }
    }

    /** Encodes bytes as base 64 text. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
