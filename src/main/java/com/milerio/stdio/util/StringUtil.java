/*
 * String helpers for null-tolerant comparison, flattening a JSON object into a string map, joining
 * arrays, percent-encoding bytes and undoing backslash escapes. toUnescapedBytes chains unescape
 * with byte conversion and adds the null guard that unescape lacks. joinNonEmpty relies on isEmpty
 * to drop null and empty entries.
 */
package com.milerio.stdio.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
	public static boolean equalsNullSafe(String obj, String compare) {
		// Two nulls count as equal, but null and "" do not.
		return obj == null ? compare == null : obj.equals(compare);
	}

	public static boolean isEmpty(String s) {
		// Only null and zero length count as empty; a string of spaces does not.
		return s == null || s.length() == 0;
	}

	public static Map<String, String> parseJsonToMap(String str) {
		Map<String, String> map = new HashMap<>();
		// Null input gives an empty map; a parse or value error ends the loop, and the map returns
		// whatever entries were added before the failure.
		if (str != null) {
			try {
				JSONObject json = new JSONObject(str);
				Iterator it = json.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					map.put(key, json.getString(key));
				}
			} catch (NullPointerException | JSONException e) {
			}
		}
		return map;
	}

    public static String join(String[] stringArray, String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < stringArray.length; i++) {
            // Example: {"a","b"} with "," gives "a,b"; a null element is appended as the text
            // "null", and an empty array gives "".
            result.append(((i == 0) ? "" : separator) + stringArray[i]);
        }
        return result.toString();
    }

    public static String joinNonEmpty(String[] stringArray, String separator) {
        StringBuilder result = new StringBuilder();
        int i;
        for (i = 0; i < stringArray.length; i++) {
            if (!StringUtil.isEmpty(stringArray[i])) {
                // The separator depends on whether anything has been written yet, so skipped
                // entries leave no doubled separators: {"a","","b"} with "," gives "a,b".
                result.append(((result.length() == 0) ? "" : separator) + stringArray[i]);
            }
        }
        return result.toString();
    }

    public static String urlEncode(byte[] input) {
        if (input != null && input.length > 0) {
            // Three characters per byte is the worst case, when every byte is percent-encoded.
            StringBuilder result = new StringBuilder(input.length * 3);
            for (int i = 0; i < input.length; i++) {
                // Digits, ASCII letters and "-_.~" pass through; every other byte becomes a
                // percent sign and two uppercase hex digits.
                if ((input[i] >= '0' && input[i] <= '9')
                        || (input[i] >= 'a' && input[i] <= 'z')
                        || (input[i] >= 'A' && input[i] <= 'Z')
                        || (input[i] == '-' || input[i] == '_' || input[i] == '.' || input[i] == '~')) {
                    result.append((char) input[i]);
                } else {
                    // Formatting a negative byte with %X yields its unsigned value, so a space
                    // becomes "%20" and the UTF-8 bytes of "é" become "%C3%A9".
                    result.append(String.format("%%%02X", input[i]));
                }
            }
            return result.toString();
        } else {
            return "";
        }
    }

    public static byte[] toUnescapedBytes(String data) {
        String unescapeData = (data != null) ? StringUtil.unescape(data) : "";
        // The bytes use the platform default charset; null input gives an empty array.
        return unescapeData.getBytes();
    }

    /**
     * Expects a non-null string; a null argument fails at the length call.
     */
    public static String unescape(String oldStr) {
        char val;
        char nextChar;
        StringBuilder newStr = new StringBuilder(oldStr.length());

        for(int charAt = 0; charAt < oldStr.length(); charAt++) {
            val = oldStr.charAt(charAt);
            if(val != '\\') {
                newStr.append(val);
            } else {
                // A backslash at the very end is treated as an escaped backslash, so it survives
                // as one backslash.
                if(charAt == oldStr.length() - 1) {
                    nextChar = '\\';
                } else {
                    nextChar = oldStr.charAt(charAt + 1);
                }
                switch(nextChar) {
                    case '\"':
                        // The named escapes \" \' \\ \b \f \n \r \t map to character codes 34, 39,
                        // 92, 8, 12, 10, 13 and 9, consuming the backslash and the letter.
                        val = 34;
                        ++charAt;
                        break;
                    case '\'':
                        val = 39;
                        ++charAt;
                        break;
                    case '\\':
                        val = 92;
                        ++charAt;
                        break;
                    case 'b':
                        val = 8;
                        ++charAt;
                        break;
                    case 'f':
                        val = 12;
                        ++charAt;
                        break;
                    case 'n':
                        val = 10;
                        ++charAt;
                        break;
                    case 'r':
                        val = 13;
                        ++charAt;
                        break;
                    case 't':
                        val = 9;
                        ++charAt;
                        break;
                    case 'u':

                        // Without four hex digits the 'u' is kept as a literal character
                        if(charAt < oldStr.length() - 5) {
                            int codePoint = Integer.parseInt("" + oldStr.charAt(charAt + 2) + oldStr.charAt(charAt + 3) + oldStr.charAt(charAt + 4) + oldStr.charAt(charAt + 5), 16);
                            newStr.append(Character.toChars(codePoint));
                            charAt += 5;
                            continue;
                        }
                        val = 'u';
                        ++charAt;
                        break;
                    case 'x':
                        // Exactly two characters must follow the x: "\x41" becomes 'A', while
                        // "\x4" becomes "x4" with the backslash dropped; non-hex characters throw
                        // NumberFormatException.
                        if(charAt < oldStr.length() - 3) {
                            int codePoint = Integer.parseInt("" + oldStr.charAt(charAt + 2) + oldStr.charAt(charAt + 3), 16);
                            newStr.append(Character.toChars(codePoint));
                            charAt += 3;
                            continue;
                        }
                        val = 'x';
                        ++charAt;
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                        // Up to three octal digits (codes 48 to 55) are collected. Example: "\101"
                        // reads 1, 0, 1 and appends (char) 65, 'A'. Three digits can reach 0777,
                        // which is 511.
                        String code = "" + nextChar;
                        ++charAt;
                        if(charAt < oldStr.length() - 1 && oldStr.charAt(charAt + 1) >= 48 && oldStr.charAt(charAt + 1) <= 55) {
                            code = code + oldStr.charAt(charAt + 1);
                            ++charAt;
                            if(charAt < oldStr.length() - 1 && oldStr.charAt(charAt + 1) >= 48 && oldStr.charAt(charAt + 1) <= 55) {
                                code = code + oldStr.charAt(charAt + 1);
                                ++charAt;
                            }
                        }

                        newStr.append((char)Integer.parseInt(code, 8));
                        // The loop increment moves past the last consumed digit, so no extra
                        // append is needed.
                        continue;
                    default:
                        // Unknown escape: a backslash is written and the escaped character is skipped
                        val = 92;
                        ++charAt;
                }
                newStr.append(val);
            }
        }
        return newStr.toString();
    }
}
