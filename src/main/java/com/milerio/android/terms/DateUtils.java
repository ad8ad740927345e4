package com.milerio.android.terms;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: truncation to the start of the day (midnight, local time zone).
 */
public class DateUtils {

    private DateUtils() {
    }

    /** The given date at midnight of the same day. */
    public static Date truncateToDay(Date date) {
        // Uses the default time zone, so the result is local midnight, not UTC midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return truncate(calendar).getTime();
    }

    /** The calendar, set to midnight of its day; returns the same instance. */
    public static Calendar truncate(Calendar calendar) {
        // HOUR_OF_DAY rather than HOUR, so afternoon times also drop to 0; 15:42:10.250 becomes
        // 00:00:00.000 of the same date.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
