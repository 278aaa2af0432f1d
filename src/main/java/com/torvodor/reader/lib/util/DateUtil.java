package com.torvodor.reader.lib.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

import java.util.Locale;

public class DateUtil {

    public static int convertMillisToSeconds(long millis) {
        return (int) (millis / 1000);
    }

    /**
     * An SRT time "HH:mm:ss,SSS" (a dot before the millis is taken too) in milliseconds.
     */
    public static long convertSRTPeriodFormatToMillis(String time) {
        String[] parts = time.trim().split("[:,.]");
        long millis = Long.parseLong(parts[0]) * 3600000L
                + Long.parseLong(parts[1]) * 60000L
                + Long.parseLong(parts[2]) * 1000L;
        if (parts.length > 3) {
            millis += Long.parseLong(parts[3]);
        }
        return millis;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String convertSecondsToPeriodFormat(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * A player position in milliseconds, formatted as convertSecondsToPeriodFormat does.
     */
    public static String getTime(int millis) {
        return convertSecondsToPeriodFormat(millis / 1000);
    }

    /**
     * Parses the value with the Joda-Time pattern in the default time zone; a value that does not
     * fit throws IllegalArgumentException.
     */
    public static DateTime convertStringToDateTime(String pattern, String value) {
        return DateTimeFormat.forPattern(pattern).parseDateTime(value);
    }

    /**
     * Whole days from one instant to the other (negative when to is earlier).
     */
    public static int daysBetween(DateTime from, DateTime to) {
        return Days.daysBetween(from, to).getDays();
    }

    public static long diffMillis(long millis1, long millis2) {
        return millis1 - millis2;
    }

    public static DateTime getDateTime() {
        return DateTime.now();
    }

    public static String getDateTime(String pattern) {
        return DateTime.now().toString(pattern);
    }

    public static DateTime getUTCDateTime() {
        return DateTime.now(DateTimeZone.UTC);
    }

    /**
     * The date of the instant in the default time zone, in the locale's medium style.
     */
    public static String prettyDate(long millis) {
        return DateTimeFormat.mediumDate().print(new DateTime(millis));
    }

    /**
     * prettyDate for a stored UTC time stamp, which may be missing: null gives "".
     */
    public static String prettyUTCDate(Long millis) {
        return millis == null ? "" : prettyDate(millis);
    }
}
