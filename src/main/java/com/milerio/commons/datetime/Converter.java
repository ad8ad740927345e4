package com.milerio.commons.datetime;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Provides utility methods for converting to primitive types.
 *
 */
public class Converter {

    /** Pattern ISO date (yyyy-MM-dd). */
    public static final SimpleDateFormat DATE_ISO = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    
    /** The time format. */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    
    /** The iso datetime. */
    public static final SimpleDateFormat DATETIME_ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    
    /** The Constant DATE_EU. */
    public static final SimpleDateFormat DATE_EU = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    
    /**
     * Same pattern as TIME_FORMAT.
     */
    public static final SimpleDateFormat TIME_FORMAT_ALT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    
    /** The europe datetime. */
    public static final SimpleDateFormat DATETIME_EU = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    /**
     * Converts an object into a long number.
     * 
     * @param value An instance of Number (to use as a long), a Date or
     *                Calendar (as milliseconds), or any other Object, which
     *                we convert into String and parse as an integer number;
     *                an empty String results in null.
     * @return An instance of java.lang.Long if 'value' was not null; or null.
     * @throws ConversionException If the String could not be parsed.
     */
    public static Long toLong(Object value) {
        // Dates and Calendars convert to epoch milliseconds; other numbers are truncated, e.g. 2.9
        // becomes 2.
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Date) {				// including Timestamp and Time
            return ((Date) value).getTime();
        } else if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        } else {
            try {
                // Only the plain decimal form parses; "1.0" or " 5" fails with
                // ConversionException.
                String centralRepresentation = value.toString();
                if(centralRepresentation.length() == 0) {
                    return null;
                }
                return Long.parseLong(centralRepresentation);
            } catch (Throwable t) {
                // ConversionException is checked but toLong does not declare it.
                throw sneakyThrow(new ConversionException("No long value", value));
            }
        }
    }

    /**
     * Converts an object value into a long and then into a number.
     * 
     * @param value See {@link #toLong(Object)}.
     * @return An instance of java.lang.Long if 'value' was not null,
     *             or null otherwise.
     */
    public static Number toNumber(Object value) {
        return toLong(value);
    }

    public static Number toNumberChecked(Object value) throws ConversionException {
        return toDouble(value);
    }

    /**
     * Converts an object into a double number.
     * 
     * @param value An instance of <code>Number</code>, or any other
     *                Object (not null), which we convert into String to parse it as a double.
     * @return An instance of <code>Double</code> for 'value', unless 'value' was null or empty.
     * @throws ConversionException If the given value was no Number and its String-based
     *                                centralRepresentation could not be parsed as a double.
     */
    public static Double toDouble(Object value) throws ConversionException {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            // Accepts any text Double.parseDouble takes, including "NaN" and "1e3".
            return ((Number) value).doubleValue();
        } else {
            try {
                String centralRepresentation = value.toString();
                if(centralRepresentation.length() == 0) {
                    return null;
                }
                return Double.parseDouble(centralRepresentation);
            } 
            catch (Throwable t) 
            {
                throw new ConversionException("No double value", value);
            }
        }
    }

    /**
     * Converts a value to a byte array.  
     * 
     * @param value A byte array, or a Base 64 encoded String.
     * @return The byte representation of the value.
     * @throws ConversionException If the value was of another type or no valid Base 64 String.
     */
    public static byte[] toBytes(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            // The array itself is returned, not a copy.
            return (byte[]) value;
        } else if (value instanceof String) {
            try {
                return Base64.decode((String) value);
            } catch (FormatException e) {
                // Base64 failures surface as ConversionException thrown undeclared.
                throw sneakyThrow(new ConversionException("Invalid base 64 value", value)) ;
            }
        } else {
            throw sneakyThrow(new ConversionException("Unsupported conversion from " + value.getClass().getName(), value)) ;
        }
    }

    /**
     * Converts an object into a boolean value.
     * Numbers other than zero are considered true.
     * 
     * @param value The boolean instance to use, a number indicating
     *                false (== 0), or a boolean value as text (true or false)
     * @return An instance of <code>java.lang.Boolean</code>, or null if 'value' was null. 
     * @throws ConversionException If the given value could not be converted.
     */
    public static Boolean toBoolean(Object value) throws ConversionException {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // intValue truncates first, so 0.5 gives false and large longs may wrap to 0.
            return ((Number) value).intValue() != 0;
        }

        try {
            // parseBoolean never fails: any text other than "true" in any case gives false, so no
            // ConversionException arises here.
            return Boolean.parseBoolean(value.toString());
        } catch (Throwable t) {
            throw new ConversionException("No boolean value", value);
        }
    }

    /**
     * Convert date-time expression to corresponding number.
     * <p>
     * Support the follow formats:<br>
     *  <li>Number: longValue() <br>
     *  <li>Date.getTime() <br>
     *  <li>Calendar.getTimeInMillis() <br>
     *  <li>'HH:mm:ss' <br>
     *  <li>ISO 'yyyy-MM-dd' <br>
     *  <li>EUROPE 'dd/MM/yyyy' and 'dd/MM/yyyy HH:mm:ss' <br>
     *  <li>ISO timestamps, otherwise the default date format <br>
     * 
     * @param value The value to convert.
     * @return the timestamp as long
     */
    public static Long toTimestamp(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Date) {				// including Timestamp and Time
            return ((Date) value).getTime();
        } else if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        } else {

            try {

                String centralRepresentation = value.toString();
                if(centralRepresentation.length() == 0) {
                    return null;
                }

                // The format is chosen by length: 8 chars is HH:mm:ss, 10 chars a date, 19 chars
                // with '/' at index 2 dd/MM/yyyy HH:mm:ss.
                if (centralRepresentation.length() == 8) {
                    // Parses as a time on the epoch day in the default zone, e.g. "01:00:00" gives
                    // 0 in a UTC zone.
                    synchronized (TIME_FORMAT) {
                        return TIME_FORMAT.parse(centralRepresentation).getTime();
                    }

                } else if (centralRepresentation.length() == 10) {
                    SimpleDateFormat inputFormat;
                    // '-' at index 4 means yyyy-MM-dd; any other 10-char text is tried as
                    // dd/MM/yyyy.
                    if (centralRepresentation.charAt(4) == '-') {
                        inputFormat = DATE_ISO ;
                    } else {
                        inputFormat = DATE_EU ;
                    }

                    synchronized (inputFormat) {
                        return inputFormat.parse(centralRepresentation).getTime();
                    }

                } else if(centralRepresentation.length() == 19 && centralRepresentation.charAt(2) == '/') {
                    synchronized (DATETIME_EU) {
                        return DATETIME_EU.parse(centralRepresentation).getTime();
                    }
                }

                else if(centralRepresentation.charAt(4) == '-') {	// Whole timestamp is given
                    return IsoDateTime.parse(centralRepresentation).getMillis();
                } else {
                    // last fall, if no known format matches -> try the lenient default DateFormat
                    DateFormat inputFormat = DateFormat.getInstance();
                    inputFormat.setLenient(true);
                    return inputFormat.parse(centralRepresentation).getTime();
                }
            } catch (ConversionException e) {
                // Thrown undeclared, like every failure of this method.
                throw sneakyThrow(e);
            } catch (Throwable t) {
                throw sneakyThrow(new ConversionException("No date value", value));
            }
        }
    }

    /**
     * Converts the specified value to String.
     * <p>
     * Same as <code>toText(value, (char) 0)</code>.
     *  
     * @param value The to be formatted value.
     * @return Transformed string.
     */
    public static String toStringValue(Object value) throws ConversionException {
        return toText(value, (char) 0);
    }

    /**
     * Converts the specified value to String.
     * 
     * @param value The to be formatted value.
     * @param replacement The character to replace control characters in the value String.
     *        Use {@code (char) 0} to keep the String unchanged.
     * @return The value as string: time, date, number, Base 64 or the original string.
     */
    public static String toText(Object value, char replacement) throws ConversionException {
        if (value == null) {
            return null;
        }

        try {
            // Time is checked before Date because Time is a subclass of Date.
            if (value instanceof Time) {
                synchronized (TIME_FORMAT) {
                    return TIME_FORMAT.format((Time) value);
                }
            } else if (value instanceof Date) {
                return IsoDateTime.formatDate((Date) value);
            } else if (value instanceof Calendar) {
                return IsoDateTime.formatDate(((Calendar) value).getTime());
            }
        } catch (Throwable t) {
            throw new ConversionException("No date value", value) ;
        }

        if (value instanceof Number) 
        {
            Number number = (Number) value;

            // Use the double value if it has a fractional part
            double dv = number.doubleValue();
            long   lv = number.longValue();
            // Integral values print without ".0"; e.g. 3.0 gives "3", 3.25 gives "3.25".
            // Differences up to 5e-8 count as integral.
            return (Math.abs(dv - lv) > 0.00000005) ? String.valueOf(dv) : String.valueOf(lv) ;

        } 
        else if (value instanceof byte[]) 
        {
            return Base64.encode((byte[]) value);
        } 
        else 
        {
            String result = value.toString();
            // Control characters are replaced only for plain text, not for dates, numbers or Base
            // 64.
            return (replacement == 0)  ? result : replaceControlChars(result, replacement) ;
        }
    }

    /**
     * Replaces certain control characters in the given text,
     * so they are not interpreted by other third party components.
     * <p>
     * Currently, replaced characters are:<ul>
     * <li> Unassigned (Character.getType == 0);
     * <li> Paragraph separators, control and format characters (type 14 to 16) and
     * <li> Private use and surrogate characters (type 18 and 19).
     * </ul>
     * 
     * @param text An arbitrary String value to scan for forbidden characters.
     * @param replacement The character to replace suspicious characters by.
     * @return A cleaned String instance corresponding to the given value (or
     *             the very same instance, if there were no forbidden characters).
     */
    public static String replaceControlChars(String text, char replacement) {
        if (text == null) {
            return null;
        }

        boolean altered = false;
        char[] textChars = text.toCharArray();
        for (int i = 0; i < textChars.length; i++) {
            // These type codes match the Character constants UNASSIGNED, PARAGRAPH_SEPARATOR,
            // CONTROL, FORMAT, PRIVATE_USE and SURROGATE, so tab, CR and LF are replaced too.
            switch (Character.getType(textChars[i])) {
            case 0:				// unassigned
            case 18:			// private use
            case 19:			// surrogate
            case 14:			// paragraph separator
            case 15:			// control
            case 16:			// format
                textChars[i] = replacement;
                altered = true;
            }
        }
        // Returns the same instance when nothing changed.
        return (altered) ? new String(textChars) : text;
    }

    /** Rethrows the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
