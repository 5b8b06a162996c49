package com.welmelio.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Parses the text with the pattern; null when it does not match.
     */
    public static Date getDate(String text, String pattern) {
        try {
            // A new formatter per call, since SimpleDateFormat keeps state between calls. It is
            // lenient and parses from the start, so text after a match is ignored. A bad pattern
            // throws IllegalArgumentException, which is not caught.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * yyyy-MM-dd of a date picker's values; the month counts from 0, as Calendar's does.
     */
    public static String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time of day, so only the three values set count.
        calendar.clear();
        // Lenient, so a month of 12 rolls into January of the next year.
        calendar.set(year, month, day);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * An order's time "yyyy-MM-dd HH:mm:ss" shown to the minute, "yyyy-MM-dd HH:mm". Text in
     * another form comes back as it is.
     */
    public static String formatTime(String orderDate) {
        Date date = getDate(orderDate, "yyyy-MM-dd HH:mm:ss");
        if (date == null) {
            return orderDate;
        }
        // Seconds are cut, not rounded: 08:30:59 shows as 08:30.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
