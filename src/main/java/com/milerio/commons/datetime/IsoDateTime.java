package com.milerio.commons.datetime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Extension of calendar to support ISO 8601 time and date formats.<br>
 * Supported formats:
 * <ul>
 * <li>yyyy</li>
 * <li>yyyy-MM</li>
 * <li>yyyy-MM-dd</li>
 * <li>yyyy-MM-ddTHH:mm:ss(.ddd)?([+-]HH:mm|Z)?</li>
 * </ul>
 */
public class IsoDateTime {

    /**
     * Stays the live instance from reset(); parse() writes its fields directly, so a new
     * IsoDateTime always starts at the current time in the default time zone.
     */
    private Calendar calendar;
    /**
     * Number of leading fields toString() prints: 1 year, 2 adds month, 3 adds day, 4 adds time
     * and offset.
     */
    private int precision;

    /**
     * Constructor using milliseconds since January 1, 1970, 00:00:00 GMT<br>
     * The original Date object is not touched or stored.
     * 
     * @param milliseconds
     *            milliseconds since January 1, 1970, 00:00:00 GMT
     */
    public IsoDateTime(final long milliseconds) {
        // Must run first: it creates the calendar that the next line writes into.
        reset();
        this.calendar.setTimeInMillis(milliseconds);
    }

    /**
     * Constructor using a Date object.<br>
     * The original Date object is not touched or stored.
     * 
     * @param date
     *            Date Object.
     */
    public IsoDateTime(final Date date) {
        reset();
        this.calendar.setTime(date);
    }

    /**
     * Default constructor setting time to current time.
     */
    public IsoDateTime() {
        reset();
    }

    /**
     * Returns milliseconds since January 1, 1970, 00:00:00 GMT
     * 
     * @return the corresponding time in milliseconds
     */
    public long getMillis() {
        return calendar.getTimeInMillis();
    }

    /**
     * Resets calendar to current time in default time zone.
     */
    public void reset() {
        calendar = GregorianCalendar.getInstance();
        precision = 4;
    }

    private void appendFieldWithSeparator(final int calendarField, final char separator, final StringBuffer buffer) {
        buffer.append(separator);
        appendField(calendarField, buffer);
    }

    @SuppressWarnings("MagicNumber")
    private void appendField(final int calendarField, final StringBuffer buffer) {
        int value = calendar.get(calendarField);

        // Calendar months run from 0, so January (0) is printed as 01.
        if (calendarField == Calendar.MONTH) {
            value++;
        }

        // Pads only to two digits, so a year below 10 prints as one like "05" and a year below
        // 1000 prints as its bare digits.
        if (value < 10) {
            buffer.append('0');
        }
        buffer.append(value);
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        appendField(Calendar.YEAR, buffer);

        if (precision >= 2) {
            appendFieldWithSeparator(Calendar.MONTH, '-', buffer);
        }

        if (precision >= 3) {
            appendFieldWithSeparator(Calendar.DATE, '-', buffer);
        }

        if (precision == 4) {
            appendFieldWithSeparator(Calendar.HOUR_OF_DAY, 'T', buffer);
            appendFieldWithSeparator(Calendar.MINUTE, ':', buffer);
            appendFieldWithSeparator(Calendar.SECOND, ':', buffer);

            // Padded to three digits and left out when zero, so 5 ms shows as ".005".
            int milliseconds = calendar.get(Calendar.MILLISECOND);
            if (milliseconds > 0) {
                buffer.append(".");
                buffer.append(milliseconds < 10 ? "00" : (milliseconds < 100 ? "0" : ""));
                buffer.append(milliseconds);
            }

            // Offset in milliseconds at this instant, so daylight saving is included; e.g. 3600000
            // prints as "+01:00".
            int offset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
            if (offset == 0) {
                buffer.append('Z');
            } else {

                if (offset < 0) {
                    buffer.append('-');
                    offset = -offset;
                } else {
                    buffer.append('+');
                }

                // From ms to minutes: 19800000 ms becomes 330 min, which is 5 hours and 30
                // minutes, printed as "+05:30".
                offset = offset / 60000;
                int hours = offset / 60;
                int minutes = offset - 60 * hours;

                buffer.append(hours < 10 ? "0" : "");
                buffer.append(hours);
                buffer.append(minutes < 10 ? ":0" : ":");
                buffer.append(minutes);
            }
        }

        return buffer.toString();
    }

    /**
     * Formats a date object to ISO 8601.
     * 
     * @param date
     *            a date object
     * @return Returns the ISO 8601 representation of the date
     */
    public static String formatDate(final Date date) {
        return new IsoDateTime(date).toString();
    }

    /**
     * Formats milliseconds to ISO 8601.
     * 
     * @param milliseconds
     *            a number of milliseconds passed since January 1, 1970
     * @return Returns the ISO 8601 representation of the date
     */
    public static String formatMillis(final long milliseconds) {
        return new IsoDateTime(milliseconds).toString();
    }

    /**
     * Parses an ISO 8601 String representation of date or time.
     * 
     * @param text
     *            an ISO 8601 String representation of data or time
     * @return returns an IsoDateTime object
     * @throws ConversionException
     *             if the format is wrong
     */
    @SuppressWarnings("MagicNumber")
    public static IsoDateTime parse(final String text) throws ConversionException {

        // An empty or null text gives null, not an exception.
        if ((text == null) || (text.length() == 0)) {
            return null;
        }

        TimeParser parser = new TimeParser(text);
        // Fields the text does not carry keep the current time's values, e.g. "2020" keeps today's
        // month and day in the calendar, with only precision hiding them.
        IsoDateTime result = new IsoDateTime();

        int year = parser.parseNumberAndSeparator(Calendar.YEAR, 4, '-');
        int month = parser.parseNumberAndSeparator(Calendar.MONTH, 2, '-');
        int day = parser.parseNumberAndSeparator(Calendar.DATE, 2, 'T');
        int hour = parser.parseNumberAndSeparator(Calendar.HOUR_OF_DAY, 2, ':');
        int minute = parser.parseNumberAndSeparator(Calendar.MINUTE, 2, ':');
        // The parser returns 0 for fields the text does not reach; month and day use that 0 below
        // to decide precision.
        int second = parser.parseNumber(Calendar.SECOND, 2);

        int millisecond = 0;

        char timeZoneChar = parser.peek();
        if (timeZoneChar == '.') {
            millisecond = parser.parseNumber(Calendar.MILLISECOND, -1);
            timeZoneChar = parser.peek();
        }

        // 9999990 and 9999991 identify the hour and minute of the time zone offset
        if (timeZoneChar != 0) {
            switch (timeZoneChar) {
                // Moves the local time to UTC: with "-02:00", 10:00 becomes 12:00. Hours past 23
                // or negative minutes are left for the lenient calendar to roll over.
                case '-':
                    hour += parser.parseNumberAndSeparator(9999990, 2, ':');
                    minute += parser.parseNumber(9999991, 2);
                    break;
                case '+':
                    hour -= parser.parseNumberAndSeparator(9999990, 2, ':');
                    minute -= parser.parseNumber(9999991, 2);
                    break;
                case 'Z':
                    break;
                default:
                    throw new ConversionException("Invalid timezone", text);
            }
        }

        result.calendar.set(Calendar.YEAR, year);
        result.precision = 1;

        if (month > 0) {
            result.calendar.set(Calendar.DATE, 1);
            result.calendar.set(Calendar.MONTH, month - 1);
            result.precision = 2;
        }

        if (day > 0) {
            result.calendar.set(Calendar.DATE, day);
            result.precision = 3;

            // The lenient calendar rolls an impossible day into the next month, e.g. February 30
            // becomes March 2, so a month or day that changed shows the input was not a real date.
            if ((result.calendar.get(Calendar.MONTH) != (month - 1))
                    || (result.calendar.get(Calendar.DATE) != day)) { // Check if day is in month
                throw new ConversionException("Invalid date", text);
            }
        }

        // Only text longer than "yyyy-MM-dd" (10 chars) carries a time; shorter text keeps the
        // current time of day.
        if (text.length() > 10) {
            result.calendar.set(Calendar.HOUR_OF_DAY, hour);
            result.calendar.set(Calendar.MINUTE, minute);
            result.calendar.set(Calendar.SECOND, second);
            result.calendar.set(Calendar.MILLISECOND, millisecond);

            result.precision = 4;

            // The fields hold UTC at this point; adding the default zone's offset turns them into
            // local wall time, so getMillis() gives the intended instant. With no zone marker the
            // time is read as local.
            if (timeZoneChar != 0) {
                long currentTimeInMillis = result.calendar.getTimeInMillis();
                int offset = result.calendar.getTimeZone().getOffset(currentTimeInMillis);
                result.calendar.add(Calendar.MILLISECOND, offset);
            }
        }

        return result;
    }
}
