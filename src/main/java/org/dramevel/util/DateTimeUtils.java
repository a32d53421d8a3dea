package org.dramevel.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Utility class for constructing log timestamps.
 */
public class DateTimeUtils {
    public DateTimeUtils() {
    }

    /**
     * Creates a String in the format in format yyyy-mm-dd_hh-mm-ss_{timezone},
     * for example: 2005-01-13_11-41-17_UTC
     *
     * @param aDate the date/time to format
     * @return A string containing the date and time.
     */
    public static String DateTimeFileFormat(GregorianCalendar aDate) {
        // Each field below 10 gets one leading zero; for example, 5 becomes "05". The year is not
        // padded.
        String date = String.valueOf(aDate.get(Calendar.DATE));
        if (aDate.get(Calendar.DATE) < 10) {
            date = "0" + date;
        }
        // Calendar.MONTH is zero-based, so January (0) is written as "01".
        String month = String.valueOf(aDate.get(Calendar.MONTH) + 1);
        if (aDate.get(Calendar.MONTH) + 1 < 10) {
            month = "0" + month;
        }
        String hour = String.valueOf(aDate.get(Calendar.HOUR_OF_DAY));
        if (aDate.get(Calendar.HOUR_OF_DAY) < 10) {
            hour = "0" + hour;
        }
        String minute = String.valueOf(aDate.get(Calendar.MINUTE));
        if (aDate.get(Calendar.MINUTE) < 10) {
            minute = "0" + minute;
        }
        String second = String.valueOf(aDate.get(Calendar.SECOND));
        if (aDate.get(Calendar.SECOND) < 10) {
            second = "0" + second;
        }
        // The format has no spaces or colons, so the result can be used in a file name.
        StringBuffer sb = new StringBuffer(32);
        sb.append(aDate.get(Calendar.YEAR));
        sb.append('-');
        sb.append(month);
        sb.append('-');
        sb.append(date);
        sb.append('_');
        sb.append(hour);
        sb.append('-');
        sb.append(minute);
        sb.append('-');
        sb.append(second);
        sb.append('_');
        TimeZone tz = aDate.getTimeZone();
        // The DST flag picks the summer or winter short zone name for this instant, so the same
        // zone can show two names over the year.
        sb.append(tz.getDisplayName(tz.inDaylightTime(aDate.getTime()),
            TimeZone.SHORT));
        return new String(sb);
    }

    /**
     * Creates a log timestamp string.
     *
     * @param aDate the date/time to format
     * @return A string containing "yyyy-mm-dd hh:mm:ss {timezone}"
     */
    public static String DateTimeLogFormat(GregorianCalendar aDate) {
        StringBuffer sb = new StringBuffer(18);

        int val = aDate.get(Calendar.YEAR);
        sb.append(val);
        sb.append('-');

        // Calendar.MONTH is zero-based, so one is added before padding.
        val = aDate.get(Calendar.MONTH) + 1;
        if (val < 10)
          sb.append('0');
        sb.append(val);
        sb.append('-');

        val = aDate.get(Calendar.DATE);
        if (val < 10)
          sb.append('0');
        sb.append(val);

        sb.append(' ');
        val = aDate.get(Calendar.HOUR_OF_DAY);
        if (val < 10)
          sb.append("0");
        sb.append(val);
        sb.append(":");

        val = aDate.get(Calendar.MINUTE);
        if (val < 10)
          sb.append("0");
        sb.append(val);
        sb.append(":");

        val = aDate.get(Calendar.SECOND);
        if (val < 10)
          sb.append("0");
        sb.append(val);

        sb.append(" ");
        TimeZone tz = aDate.getTimeZone();
        sb.append(tz.getDisplayName(tz.inDaylightTime(aDate.getTime()),
            TimeZone.SHORT));

        return new String(sb);
    }

    /**
     * Get the current time
     *
     * @return A GregorianCalendar containing the current date/time
     */
    public static GregorianCalendar getCurrentDateTime() {
        Date date = new Date();
        // Uses the default time zone and locale, which determine the zone name printed by the
        // formatters above.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }

    public static long getCurrentTime() {
        return new Date().getTime();
    }

    /**
     * Get the elapsed time in milliseconds
     *
     * @param startTime the start time in milliseconds
     * @return A long containing elapsed time
     */
    public static long getElapsedTime(long startTime) {
        // Wall-clock difference in milliseconds. It can be negative if the clock moves back or
        // startTime is in the future.
        return getCurrentTime() - startTime;
    }
}
