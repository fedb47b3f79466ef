/*
 * Converts the FW server's text values into Java types: integer flags to booleans and tristates,
 * numbers, and timestamps or day dates parsed into Joda DateTime. It also combines a day with
 * fractional hours into a Date, and creates date formatters with a new GregorianCalendar.
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.Tristate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

public final class FWTypesHelper {
    private FWTypesHelper() {}

    public static boolean getBoolean(String value) {
        // Any non-zero integer counts as true, so "2" and "-1" give true; null or non-integer text
        // throws NumberFormatException.
        return Integer.valueOf(value) != 0;
    }

    public static boolean getBoolean(int value) {
        return value != 0;
    }

    public static Tristate getTristate(String value) {
        Tristate tristateValue = null;
        // Empty text means UNDEFINED; any other text goes through getBoolean, so it must be an
        // integer.
        if(value.isEmpty()) {
            tristateValue = Tristate.UNDEFINED;
        } else if(getBoolean(value)) {
            tristateValue = Tristate.TRUE;
        } else {
            tristateValue = Tristate.FALSE;
        }
        return tristateValue;
    }

    public static int toBoolean(boolean value) {
        return value ? 1 : 0;
    }

    public static int getInteger(String value) {
        return Integer.valueOf(value);
    }

    public static Integer getIntegerAllowNull(String value) {
        Integer integerValue = null;
        // Returns null for null, empty or unparsable text instead of throwing; "12" gives 12 and
        // "abc" gives null.
        if(value != null && !value.equals("")) {
            try {
                integerValue = Integer.valueOf(value);
            } catch(Throwable exc) {
                //return null
            }
        }
        return integerValue;
    }

    public static double getDouble(String value) {
        return Double.valueOf(value);
    }

    public static DateFormat getTimeStampFormatter() {
        return getDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static SimpleDateFormat getStandardDayFormatter() {
        return getDateFormat("yyyy-MM-dd");
    }

    public static DateTime getDateTime(String value) throws ParseException {
        // The text must match "yyyy-MM-dd HH:mm:ss" in the default time zone, otherwise
        // ParseException is thrown.
        return new DateTime(FWTypesHelper.getTimeStampFormatter().parse(value).getTime());
    }

    public static DateTime getDate(String value) throws ParseException {
        return new DateTime(FWTypesHelper.getStandardDayFormatter().parse(value).getTime());
    }

    /**
     * Hours are fractional decimals, and the fraction is scaled to minutes and rounded. For example,
     * dayStartsAt 8.0 plus time 1.5 gives 9.5, which becomes 9 hours and 30 minutes.
     */
    public static Date getFullDateTime(DateTime day, double dayStartsAt, double time ) {
        double totalTime = dayStartsAt + time;
        int hours = (int)totalTime;
        // Rounding can reach 60: 9.999 gives 59.94, rounded to 60, which the lenient Calendar
        // carries into the next hour; seconds and milliseconds stay as they were on the day's
        // date.
        int minutes = (int) Math.round((totalTime - hours) * 60);

        Calendar cal = Calendar.getInstance();
        cal.setTime(day.toDate());
        // Calendar.HOUR_OF_DAY is the 24-hour field, so the result does not depend on the AM/PM
        // already set on the day's date.
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);

        return cal.getTime();
    }

    /**
     * A new formatter is created on each call because SimpleDateFormat keeps mutable state and
     * must not be shared between threads.
     */
    public static SimpleDateFormat getDateFormat(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        GregorianCalendar cal = new GregorianCalendar();
        sdf.setCalendar(cal);
        return sdf;
    }
}
