/*
 * Formats the current time and parses stored times with one UTC pattern that keeps milliseconds,
 * so a value written by getDateAndTimeUTC reads back through getMillis to the same millisecond.
 */
package com.zalvovan.uiview.eventcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.zalvovan.util.Utils;

/**
 * Date helpers of the event calendar, in the calendar server's UTC form with milliseconds
 * ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), the form EventCalendarLogManager reads back.
 */
public class EventCalendarUtils {
    private static final String DATE_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat format() {
        // A new formatter is made on every call, since SimpleDateFormat keeps mutable state and
        // must not be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_MILLIS, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Now, in UTC. */
    public static String getDateAndTimeUTC() {
        return format().format(new Date(Utils.getCurrentTimeMillis()));
    }

    /** The epoch milliseconds of a time in that form, or 0 when it does not parse. */
    public static long getMillis(String dateTime) {
        try {
            return format().parse(dateTime).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }
}
