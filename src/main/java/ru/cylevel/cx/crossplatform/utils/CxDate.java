/*
 * Computes differences and offsets between java.util.Date values from their millisecond times, and
 * builds a calendar on the first day of year 1.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.util.Calendar;
import java.util.Date;

public class CxDate {

    public static final int MILLISECONDS_IN_SECONDS = 1000;
    public static final int MILLISECONDS_IN_MINUTE = 60000;

    public static double getDiffMinutes(Date start, Date end) {
        // The long difference is divided as an integer before becoming a double, so 90 seconds
        // apart gives 1.0.
        return (end.getTime() - start.getTime()) / MILLISECONDS_IN_MINUTE;
    }

    public static long getDiffSecond(Date start, Date end) {
        return (end.getTime() - start.getTime()) / MILLISECONDS_IN_SECONDS;
    }

    public static long getSecondSince(Date start) {
        return getDiffSecond(start, InternalClock.now());
    }

    public static Date addMinutes(Date date, long minutes){
        long inMS = date.getTime();
        inMS += 60 * minutes * MILLISECONDS_IN_SECONDS;
        return new Date(inMS);
    }

    public static Calendar createEmptyDateCalendar() {
        Calendar result = Calendar.getInstance();
        result.set(Calendar.YEAR, 1);
        result.set(Calendar.MONTH, 0);
        // Only date fields are set, so the current hour, minute, second and millisecond remain.
        result.set(Calendar.DAY_OF_MONTH, 1);
        return result;
    }
}
