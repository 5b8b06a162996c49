package com.welmelio.app.tool;

import java.util.Date;

public class AppUtil {

    /**
     * True for null, "" and text of spaces only.
     */
    public static boolean isEmpty(String str) {
        // trim() also drops tabs and line breaks, so text of only those counts as empty too.
        return str == null || str.trim().length() == 0;
    }

    /**
     * True when the text is one or more digits 0-9.
     */
    public static boolean isNumeric(String str) {
        // No sign, point or separator is allowed; an empty string gives false.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * How long ago the date was, in the largest whole unit: 刚刚 under a minute (or in the
     * future), then minutes, hours, days, months of 30 days and years of 365 days.
     */
    public static String getTimeDiff(Date date) {
        // Whole minutes, rounded toward zero: 119 seconds gives 1. A future date gives a count
        // below 1.
        long minutes = (System.currentTimeMillis() - date.getTime()) / (60 * 1000);
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + "小时前";
        }
        long days = hours / 24;
        if (days < 30) {
            return days + "天前";
        } else if (days < 365) {
            // Example: 59 days gives 1 month, and 364 days gives 12 months.
            return days / 30 + "个月前";
        }
        // Example: 800 days gives 2 years.
        return days / 365 + "年前";
    }
}
