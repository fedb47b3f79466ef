package com.elrelix.webclient.shared.util;

import com.elrelix.webclient.shared.FWDate;
import com.elrelix.webclient.shared.Holiday;
import com.elrelix.webclient.shared.user.User;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.datepicker.client.CalendarUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Date Utilities class
 * 
 */
public final class DateUtils {

	/**
	 * Possible precision rules when comparing two dates.
	 */
	public static enum COMPARE_PRECISION {
		WEEK, DAY;
	}

	/**
	 * Time conversion precision rules.
	 */
	public static enum TIME_PRECISION {
		MINUTE, QUARTER_HOUR;
	}

	/**
	 * Read by firstOfTheWeek, weekday and calendarWeekIso. Only the values 0 and 1 are handled by
	 * those methods.
	 */
	private static int firstDayOfWeek = 0; // 0 = SUNDAY ; 1 = MONDAY
	/**
	 * Hour at which a calendar day begins. Every "double time" in this class is counted in hours
	 * from this point, so 0.0 means 06:00 by default.
	 */
	private static double dayStartsAt = 6;
	private static Date selectedDay = new Date();
	private static List<Holiday> holidaysList = new ArrayList<Holiday>();

	private static boolean useAMPM = false;

	/**
	 * Uses the deprecated constructor with a year offset from 1900, so 100 is the year 2000,
	 * January 1, at local midnight.
	 */
	private static Date MINIMUM_DATE = new Date(100, 0, 1);
	private static Date MAXIMUM_DATE = new Date(129, 11, 31);

	/**
	 * Constructor
	 */
	private DateUtils() {
	}

	/**
	 * Class instance getter
	 * 
	 * @param pattern
	 * @return
	 */
	public static CustomDateTimeFormat getFormat(String pattern) {
		return CustomDateTimeFormat.getFormat(pattern);
	}

	/**
	 * Getter of the Minimum date accepted by the system.
	 * 
	 * @return
	 */
	public static Date getMinimumDate() {
		return MINIMUM_DATE;
	}

	/**
	 * Getter of the Maximum date accepted by the system.
	 * 
	 * @return
	 */
	public static Date getMaximumDate(User user) {
		return user.getServerSettings().getMaxDate();
	}

	/**
	 * Identifies if the given day is within its user viewable time frame.
	 * 
	 * @param day
	 *            the day to be tested.
	 * @param user
	 *            the user to be checked against.
	 * @return true if the given day is within its user timeframe.
	 */
	public static boolean isViewableDay(Date day, User user) {
		Date minimum = user.getEventsViewableTimeFrameStart();
		Date maximum = user.getEventsViewableTimeFrameStop();
		return isWithinDateInterval(day, minimum, maximum);
	}

	/**
	 * Identifies if the given day is within its user bookable time frame.
	 * 
	 * @param day
	 *            the day to be tested.
	 * @param user
	 *            the user to be checked against.
	 * @return true if the given day is within its user timeframe.
	 */
	public static boolean isBookableDay(Date day, User user) {
		Date minimum = user.getEventsBookableTimeFrameStart();
		Date maximum = user.getEventsBookableTimeFrameStop();
		return isWithinDateInterval(day, minimum, maximum);
	}

	/**
	 * Identifies if the given day is within its user timereportable time frame.
	 * 
	 * @param day
	 *            the day to be tested.
	 * @param user
	 *            the user to be checked against.
	 * @return true if the given day is within its user timeframe.
	 */
	public static boolean isTimereportableDay(Date day, User user) {
		Date minimum = user.getEventsTimereportableTimeFrameStart();
		Date maximum = user.getEventsTimereportableTimeFrameStop();
		return isWithinDateInterval(day, minimum, maximum);
	}

	/**
	 * Identifies if the given user has static timeframe or not.
	 * 
	 * @param user
	 *            the user to be checked.
	 * @return true if the given user have static timeframes.
	 */
	public static boolean hasStaticTimeFrames(User user) {
		// Only the bookable start and the time-reportable stop are checked, not all four bounds.
		return user.getEventsBookableTimeFrameStart() != null
				&& user.getEventsTimereportableTimeFrameStop() != null;
	}

	/**
	 * Generates a message regarding the bookable timeframe of the given user.
	 * 
	 * @param user
	 * @return
	 */
	public static String createNonBookableDayMessage(User user) {
		return "You can only create events between "
				+ DateUtils.getStandardDayFormatter().format(
						user.getEventsBookableTimeFrameStart())
				+ " and "
				+ DateUtils.getStandardDayFormatter().format(
						user.getEventsBookableTimeFrameStop());
	}

	/**
	 * Identifies if the given day lies within the interval, bounds included.
	 * Always true if either bound is missing.
	 * 
	 * @param day
	 * @param min
	 * @param max
	 * @return
	 */
	public static boolean isWithinDateInterval(Date day, Date min, Date max) {
		boolean result = true;
		if (min != null && max != null) {
			// CalendarUtil.isSameDate makes both bounds inclusive on a whole-day basis, even when
			// the times of day differ.
			if ((day.after(min) || CalendarUtil.isSameDate(day, min))
					&& (day.before(max) || CalendarUtil.isSameDate(day, max))) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * DateTimeGetter o 'day' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getNiceDayFormatter() {
		return getFormat("EEE d MMMM");
	}

	/**
	 * DateTimeGetter o 'long day' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getNiceDayLongFormatter() {
		return getFormat("EEEE d MMMM");
	}

	/**
	 * DateTimeGetter o 'short day' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getNiceDayShortFormatter() {
		return getFormat("EEE d MMM");
	}

	/**
	 * DateTimeGetter o 'standard day' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getStandardDayFormatter() {
		return getFormat("yyyy-MM-dd");
	}

	/**
	 * DateTimeGetter o 'full day' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getFullDayFormatter() {
		// expected output: Thursday 1 March 2012
		return getFormat("EEEE d MMMM yyyy");
	}

	/**
	 * DateTimeGetter o 'full day short format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getFullDayShortFormatter() {
		// expected output: Thu 1 Mar 2012
		return getFormat("EEE d MMM yyyy");
	}

	/**
	 * DateTimeGetter o 'month' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getMonthFormatter() {
		return getFormat("MMMM y");

	}

	/**
	 * DateTimeGetter o 'time stamp' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getTimeStampFormatter() {
		CustomDateTimeFormat dtFormat = null;
		if (useAMPM) {
			dtFormat = getFormat("yyyy-MM-dd hh:mm:ss a");
		} else {
			dtFormat = getFormat("yyyy-MM-dd HH:mm:ss");
		}
		return dtFormat;
	}

	/**
	 * DateTimeGetter o 'time' format.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getTimeFormatter() {
		CustomDateTimeFormat dtFormat = null;
		if (useAMPM) {
			dtFormat = getFormat("hh:mm a");
		} else {
			dtFormat = getFormat("HH:mm");
		}
		return dtFormat;
	}

	/**
	 * Setter of the default starting day of the week. 0 = SUNDAY ; 1 = MONDAY
	 * 
	 * @param weekDay
	 *            0 = SUNDAY ; 1 = MONDAY
	 */
	public static void setFirstDayOfWeek(int weekDay) {
		firstDayOfWeek = weekDay;
	}

	/**
	 * Getter of the default starting day of the week.
	 * 
	 * @return 0 = SUNDAY ; 1 = MONDAY
	 */
	public static int getFirstDayOfWeek() {
		return firstDayOfWeek;
	}

	/**
	 * Setter of the default time a day is considered to start.
	 * 
	 * @param dayStart
	 */
	public static void setDayStartsAt(double dayStart) {
		dayStartsAt = dayStart;
	}

	/**
	 * Getter of the default time a day is considered to start.
	 * 
	 * @return
	 */
	public static double getDayStartsAt() {
		return dayStartsAt;
	}

	/**
	 * Setter of the ampm display boolean.
	 * 
	 * @param usesAMPM
	 */
	public static void setUseAMPM(boolean usesAMPM) {
		useAMPM = usesAMPM;
	}

	/**
	 * Return true if the system is set to be displayed in pm or am. false if
	 * military time is used.
	 * 
	 * @return
	 */
	public static boolean isUseAMPM() {
		return useAMPM;
	}

	/**
	 * Setter of the currently selected day.
	 * 
	 * @param day
	 */
	public static void setSelectedDay(Date day) {
		// A copy is stored so later changes to the caller's Date do not move the selection. The
		// getter returns a copy for the same reason.
		selectedDay = (Date) day.clone();
		resetTime(selectedDay);
	}

	/**
	 * Getter of the currently selected day.
	 * 
	 * @return
	 */
	public static Date getSelectedDay() {
		return (Date) selectedDay.clone();
	}

	/**
	 * Identifies if the selected day is the given date.
	 * 
	 * @param day
	 *            day to be tested against the selection
	 * @return true if the selected day corresponds to the given date.
	 */
	public static boolean isSelectedDay(Date day) {
		int result = DateUtils.compareDates(selectedDay, day,
				COMPARE_PRECISION.DAY);
		return result == 0;
	}

	/**
	 * Getter of the default time a newly created event starts using double time
	 * values.
	 * 
	 * @return
	 */
	public static double getDefaultTimeStart() {
		// Nine o'clock expressed as a double time. With the default day start of 6 this gives 3.0.
		return 9 - dayStartsAt;
	}

	/**
	 * Getter of the default time a newly created event ends at using double
	 * time values.
	 * 
	 * @return
	 */
	public static double getDefaultTimeEnd() {
		return 18 - dayStartsAt;
	}

	/**
	 * Sets hours and minutes of the date from the given double time, offset by
	 * the day start.
	 * 
	 * @param date
	 * @param time
	 */
	public static void setDateTime(Date date, double time) {

		// Negative times are clamped to the day start. With the default of 6, a time of 2.5 gives
		// a total of 8.5, which is 08:30.
		double totalTime = dayStartsAt + Math.max(time, 0);
		int hours = (int) totalTime;
		// The fraction is scaled to minutes and rounded. For example, 0.5 gives 30.
		int minutes = (int) Math.round((totalTime - hours) * 60);

		date.setHours(hours);
		date.setMinutes(minutes);
		date.setSeconds(0);
	}

	/**
	 * Returns date long time without an exception even with a null date.
	 * 
	 * @param date
	 * @return
	 */
	private static long safeInMillis(Date date) {
		long millis = 0;
		if (date != null) {
			millis = date.getTime();
		}
		return millis;
	}

	/**
	 * Resets the time to the hour the day starts at, preserving the date.
	 */
	public static void resetTime(Date date) {
		long milliseconds = safeInMillis(date);
		// remove milliseconds
		milliseconds = (milliseconds / 1000) * 1000;
		date.setTime(milliseconds);

		// Whole hours only. A fractional day start such as 6.5 is truncated to 06:00.
		int dayStartsAt = (int) DateUtils.getDayStartsAt();
		date.setHours(dayStartsAt);
		date.setMinutes(0);
		date.setSeconds(0);
	}

	/**
	 * Finds first day of a week for a given date.<br>
	 * (considering the configured first day of the week)
	 * 
	 * The returned day starts at midnight.
	 * 
	 * @param anyDayInWeek
	 * @return first day of a week
	 */
	public static Date firstOfTheWeek(Date anyDayInWeek) {
		int weekDay = anyDayInWeek.getDay();
		// With the Monday setting, Sunday is mapped to 7 so that it counts as the last day of the
		// week. For example, with firstDayOfWeek set to 1, a Sunday on the 10th gives
		// 10 - 7 + 1 = 4, the Monday before it.
		if (weekDay == 0 && firstDayOfWeek == 1) {
			weekDay = 7;
		}
		// The three-argument Date constructor gives local midnight, not the configured day start.
		// A negative day of the month rolls back into the previous month.
		Date firstDay = new Date(anyDayInWeek.getYear(),
				anyDayInWeek.getMonth(), anyDayInWeek.getDate() - weekDay
						+ firstDayOfWeek);

		return firstDay;
	}

	/**
	 * Finds first day of a month for a given date.
	 * 
	 * @param anyDayInMonth
	 * @return first day of a month
	 */
	public static Date firstOfTheMonth(Date anyDayInMonth) {
		Date first = (Date) anyDayInMonth.clone();
		first.setDate(1);
		resetTime(first);
		return first;
	}

	/**
	 * Finds first day of next month for a given date.<br>
	 * 
	 * @param date
	 * @return firstDay
	 */
	public static Date firstOfNextMonth(Date date) {
		Date firstOfNextMonth = null;

		if (date != null) {
			int year = date.getYear();
			int month = date.getMonth();

			// December rolls over to January of the next year. The same would happen if the month
			// were left at 12 in the constructor.
			if (month == 11) {
				year++;
				month = 0;
			} else {
				month++;
			}

			firstOfNextMonth = new Date(year, month, 1);
			resetTime(firstOfNextMonth);
		}
		return firstOfNextMonth;
	}

	/**
	 * Finds first day of previous month for a given date.<br>
	 * 
	 * @param date
	 * @return firstDay
	 */
	public static Date firstOfPreviousMonth(Date date) {
		Date firstOfPreviousMonth = null;

		if (date != null) {
			int year = date.getYear();
			int month = date.getMonth();

			// Month values here are zero-based (0 to 11).
			if (month == 1) {
				year--;
				month = 12;
			} else {
				month--;
			}

			firstOfPreviousMonth = new Date(year, month, 1);
			resetTime(firstOfPreviousMonth);
		}
		return firstOfPreviousMonth;
	}

	/**
	 * Finds previous day for a given date.<br>
	 * Uses ticks to get it exactly
	 * 
	 * @param date
	 * @return previous day
	 */
	public static Date previousDay(Date date) {
		// Subtracts exactly 24 hours. On a daylight saving change day, the local time of day
		// shifts by one hour.
		return new Date(date.getTime() - 1000 * 60 * 60 * 24);
	}

	/**
	 * Finds next day for a given date.<br>
	 * 
	 * @param date
	 * @return next day
	 */
	public static Date nextDay(Date date) {
		Date d = new Date(date.getTime());
		// Works on a copy, so the input date is left unchanged.
		CalendarUtil.addDaysToDate(d, 1);
		return d;
	}

	/**
	 * Finds next day for a given date.<br>
	 * 
	 * This method goes through the day format to parse and rebuild the day.
	 * 
	 * @param date
	 * @return next day
	 */
	public static FWDate nextDay(FWDate date) {
		// Round-trips through the text "yyyy-MM-dd", so any time of day is dropped.
		Date nextDay = CustomDateTimeFormat.getDayFormat().parse(
				date.getDay());
		CalendarUtil.addDaysToDate(nextDay, 1);

		FWDate result = FWDate.wrap(CustomDateTimeFormat.getDayFormat()
				.format(nextDay));
		return result;
	}

	/**
	 * Finds previous week for a given date.<br>
	 * The input date would actually not be necessarily of the same day of week
	 * as the output date (since week overlaps add or subtract 1 hour according
	 * to their date).
	 * 
	 * Do not use this method on input date but on the first day of the week to
	 * get safely the first day of the previous week
	 * 
	 * 
	 * @param date
	 * @return previous week
	 */
	public static Date previousWeek(Date date) {
		// Subtracts a fixed 7 * 24 hours. Across a daylight saving change, the local time is
		// offset by one hour.
		return new Date(date.getTime() - 1000 * 60 * 60 * 24 * 7);
	}

	/**
	 * Finds first day of previous week for a given date.<br>
	 * 
	 * @param date
	 * @return first day of previous week
	 */
	public static Date firstOfPreviousWeek(Date date) {
		return firstOfTheWeek(previousWeek(date));
	}

	/**
	 * Finds next week for a given date.<br>
	 * 
	 * Do not use this method on input date but on the first day of the week to
	 * get safely the first day of the next week
	 * 
	 * @param date
	 * @return next week
	 */
	public static Date nextWeek(Date date) {
		Date d = new Date(date.getTime());
		CalendarUtil.addDaysToDate(d, 7);
		return d;
	}

	/**
	 * Finds first day of next week for a given date.<br>
	 * 
	 * @param date
	 * @return first day of next week
	 */
	public static Date firstOfNextWeek(Date date) {
		return firstOfTheWeek(nextWeek(date));
	}

	/**
	 * Calculates number of days in a period of time.<br>
	 * 
	 * NOTE: Of days , not of nights<br>
	 * For instance, if start date is Oct 24, 2009 01:01 and end date is Oct 25,
	 * 2009 0:0 then this method will give you 2 days (by rounding one hour)<br>
	 * 
	 * @param start
	 * @param end
	 * @return number of days
	 */
	public static int daysInPeriod(Date start, Date end) {
		long diff = end.getTime() - start.getTime();
		// Adds 1 so that both the start and end days are counted. For example, a 24-hour
		// difference gives 2.0, and one extra hour is rounded away.
		double days = diff / (1000.0 * 60 * 60 * 24) + 1;
		Long result = Math.round(days);
		return result.intValue();
	}

	/**
	 * Calculates number of days in a given month.
	 * 
	 * @param day
	 * @return number of days
	 */
	public static int daysInMonth(Date day) {
		Date firstDay = firstOfTheMonth(day);
		Date endDay = firstOfNextMonth(day);
		// Measured from the 1st to the 1st of the next month, so the inclusive count is one too
		// many. For example, 31 days in January gives 32, and 32 - 1 = 31.
		return daysInPeriod(firstDay, endDay) - 1;
	}

	/**
	 * Extracts the weekday number from a date.<br>
	 * The weekday number depends on the configured first day of the week.
	 * 
	 * 0 to 6 : starts with Sunday<br>
	 * 1 to 7 : starts with Monday
	 * 
	 * @param date
	 * @return week day number
	 */
	public static Integer weekday(Date date) {
		int weekday = date.getDay();
		// With the week starting on Sunday, getDay's 0 to 6 is returned unchanged. Only the Monday
		// setting moves Sunday to 7.
		if (firstDayOfWeek == 1) {
			if (weekday == 0) {
				weekday = 7;
			}
		}
		return weekday;
	}

	/**
	 * Finds iso number of calendar week in the year.
	 * 
	 * @param inputDate
	 * @return
	 */
	public static int calendarWeekIso(Date inputDate) {

		// Thursday has index 4 with both the Sunday and the Monday setting. This relies on
		// weekday() using the same numbering.
		int thursdayDay = 4; // define the specific day to
												// calculate with, because some
												// locales have set the
												// firstDayOfWeek to Monday and
												// others to Sunday

		Date thisThursday = new Date(inputDate.getYear(), inputDate.getMonth(),
				inputDate.getDate() - weekday(inputDate) + thursdayDay);

		Date firstThursdayOfYear = new Date(thisThursday.getYear(), 0, 1);

		// Steps forward from January 1 until the weekday index matches thursdayDay. This is at
		// most 6 steps.
		while (weekday(firstThursdayOfYear) != thursdayDay) {
			firstThursdayOfYear
					.setDate(firstThursdayOfYear.getDate() + 1);
		}

		// Three days before the first Thursday is the start of week 1. A day of the month that
		// falls at or below zero rolls back into December.
		Date firstMondayOfYear = new Date(firstThursdayOfYear.getYear(), 0,
				firstThursdayOfYear.getDate() - 3);

		// Rounding absorbs the one-hour shifts around daylight saving changes. Without it, the
		// division could come out just below a whole number of days.
		long diffInDays = Math
				.round((double) (thisThursday.getTime() - firstMondayOfYear
						.getTime()) / (1000 * 60 * 60 * 24));

		return (int) ((diffInDays / 7) + 1);
	}

	/**
	 * Finds year of a date.<br>
	 * This is a replacement of getFullYear() which is not JDK complient
	 * 
	 * @param date
	 * @return Year as a full number (2009)
	 */
	public static int year(Date date) {
		return 1900 + date.getYear();
	}

	/**
	 * Converts given millisecond interval to HH:MM string with the following
	 * rules:
	 * <ul>
	 * <li>If interval is under 1 minute, then returns 0:00</li>
	 * <li>If interval is at least 24*60 - 1 minutes, then returns "Full"</li>
	 * <li>Remaining seconds round the minutes up</li>
	 * </ul>
	 * 
	 * @param duration
	 *            the set of milliseconds
	 * @return HH:MM string
	 */
	public static String millisecondsToHM(long duration) {
		int hours = 0;
		int minutes = 0;
		long total = 0;
		long difference = 0;
		long temp = 0;

		// minute
		if (duration < 1000 * 60) {
			return "0:00";
		}

		// system time is not precise
		if (duration >= 24 * 60 * 60 * 1000 - 1000 * 60) {
			return "Full";
		}

		// hours
		hours = (int) (duration / 60000 / 60);
		temp = (duration % (60000 * 60));

		// minutes
		minutes = (int) (temp / 60000);
		total = (hours * 60 * 60 * 1000) + (minutes * 60 * 1000);
		difference = duration - total;
		// Any leftover below a minute rounds the minute up. For example, 1h 0m 30s gives "1:01",
		// and 59m 30s gives "1:00".
		if (difference > 0 && difference < (1000 * 60)) {
			minutes++;
			if (minutes >= 60) {
				minutes -= 60;
				hours++;
			}
		}
		if (minutes < 10) {
			return hours + ":0" + minutes;
		}
		return hours + ":" + minutes;
	}

	/**
	 * Compares two dates at the precision level specified, either day or week.
	 * 
	 * @param aDate
	 *            first date to be compared.
	 * @param bDate
	 *            second date to be compared.
	 * @param precision
	 *            precision level for the comparison.
	 * @return negative if a is less than b, 0 if a is equal to b, positive if a
	 *         is greater than b.
	 */
	public static int compareDates(Date aDate, Date bDate,
			COMPARE_PRECISION precision) {
		int result = 0;
		Date dateA = (Date) aDate.clone();
		Date dateB = (Date) bDate.clone();
		// Both sides are copies set to the day-start hour, so only the calendar day takes part in
		// the comparison.
		resetTime(dateA);
		resetTime(dateB);

		if (precision == COMPARE_PRECISION.DAY) {
			result = dateA.compareTo(dateB);
		} else if (precision == COMPARE_PRECISION.WEEK) {
			result = firstOfTheWeek(dateA).compareTo(firstOfTheWeek(dateB));
		}
		return result;
	}

	/**
	 * Converts the given double time into an "HH:MM" string.
	 * 
	 * @param time
	 * @return the formatted time
	 */
	public static String convertDoubleTime(double time) {
		NumberFormat nf = NumberFormat.getFormat("00");
		// The hour is formatted according to the global AM/PM setting, but no AM/PM marker is
		// added.
		return nf.format(doubleTimeToHour(time, DateUtils.isUseAMPM())) + ":"
				+ nf.format(doubleTimeToMinutes(time));
	}

	/**
	 * Identifies if the given double time corresponds to AM or PM.
	 * 
	 * @param time
	 *            the time expressed in double.
	 * @return true if the given time corresponds to PM, false otherwise.
	 */
	public static boolean isTimePM(double time) {
		int hour = DateUtils.doubleTimeToHour(time, false);
		return hour >= 12 && hour < 24;
	}

	/**
	 * Identifies if the given timeIn and timeOut are supposed to be considered
	 * as all day long.
	 * 
	 * @param timeIn
	 * @param timeOut
	 * @return
	 */
	public static boolean isAllDay(double timeIn, double timeOut) {
		boolean allDay = false;
		if (timeIn == 0 && timeOut == 24) {
			allDay = true;
		}
		return allDay;
	}

	/**
	 * Converts time expressed in double to hour.
	 * 
	 * @param time
	 * @return
	 */
	public static int doubleTimeToHour(double time, boolean useAMPM) {
		// Times at or beyond midnight wrap around. For example, with a day start of 6, a time of
		// 20 gives 26, which becomes 2.
		int hour = (int) (dayStartsAt + time);
		if (hour >= 24) {
			hour = hour - 24;
		}
		if (useAMPM) {
			// An hour of 24 cannot reach this point, because it was already reduced above.
			// Midnight (0) is shown as 12.
			if (hour == 0 || hour == 24) {
				hour = 12;
			} else if (hour > 12) {
				hour = hour - 12;
			}
		}
		return hour;
	}

	/**
	 * Converts double time to minutes.
	 * 
	 * @param time
	 *            the time to be converted.
	 * @return the minutes part of the time
	 */
	public static int doubleTimeToMinutes(double time) {
		double minutePart = time	- ((int) time);
		if (minutePart == 0) {
			return 0;
		}
		// Only the fraction is used, not the day start. A day start with a fractional part is
		// therefore not reflected in the minutes.
		return (int) Math.round(((minutePart) * 60));
	}

	/**
	 * Converts the given date time into double format.
	 * 
	 * @param time
	 *            time to be converted.
	 * @return double representing the given time.
	 */
	public static double convertToDoubleTime(Date time) {
		int hour = time.getHours();
		int minutes = time.getMinutes();

		return convertToDoubleTime(hour, minutes);
	}

	/**
	 * Converts the HH:MM string into double format
	 * 
	 * @param time
	 * @param rounding
	 * @return
	 */
	public static double convertToDoubleTime(String time, TIME_PRECISION rounding) {
		String[] values = time.split(":");

		int hour = Integer.parseInt(values[0]);
		int minutes = Integer.parseInt(values[1]);

		return convertToDoubleTime(hour, minutes, rounding);
	}

	/**
	 * convertToDoubleTime minutesAccuracy
	 * 
	 * @param hour
	 * @param minutes
	 * @return
	 */
	public static double convertToDoubleTime(int hour, int minutes) {
		return convertToDoubleTime(hour, minutes, TIME_PRECISION.MINUTE);
	}

	/**
	 * Converts AM/PM time into double.
	 * 
	 * @param hour
	 * @param minutes
	 * @param rounding
	 * @param isPM
	 * @return
	 */
	public static double convertToDoubleTimeAMPM(int hour, int minutes,
			TIME_PRECISION rounding, boolean isPM) {

		int hourValue = hour;
		if (isPM && hour < 12) {
			hourValue += 12;
		} else if (!isPM && hour == 12) {
			hourValue = 0;
		}

		return convertToDoubleTime(hourValue, minutes, rounding);
	}

	/**
	 * Converts hour and minutes into double format.
	 * 
	 * @param hour
	 *            the default double accuracy is hours.
	 * @param minutes
	 * @param rounding
	 *            the minutes rounding can be disabled, or rounded in quarters.
	 * @return
	 */
	public static double convertToDoubleTime(int hour, int minutes,
			TIME_PRECISION rounding) {
		// A value of 60 minutes carries into the next hour before rounding, so the branch for 60
		// below is never taken.
		if (minutes == 60) {
			hour++;
			minutes = 0;
		}

		int roundedMinutes = minutes;
		if (rounding == TIME_PRECISION.QUARTER_HOUR) {

			if (minutes < 15) {
				roundedMinutes = 0;
			} else if (minutes < 30) {
				roundedMinutes = 15;
			} else if (minutes < 45) {
				roundedMinutes = 30;
			} else if (minutes < 60) {
				roundedMinutes = 45;
			} else { // equal to 60 then matches next hour
				roundedMinutes = 0;
			}
		}

		// Results before the day start wrap to the end of the day. For example, 03:00 with a start
		// of 6 gives -3 + 24 = 21.
		double dTime = hour + ((double) roundedMinutes) / 60 - dayStartsAt;
		if (dTime < 0) {
			dTime = 24 + dTime;
		}
		return dTime;
	}

	/**
	 * Converts double time into date. The time of the date is reset first
	 * before setting hours and minutes.
	 * 
	 * @param date
	 *            the date to contain the time information.
	 * @param time
	 *            different levels of accuracy may be passed, only hours and
	 *            minutes are considered.
	 * @return the date with the new time set.
	 */
	public static Date convertDoubleToDate(Date date, double time) {
		resetTime(date);
		int hour = DateUtils.doubleTimeToHour(time, false);
		int minutes = DateUtils.doubleTimeToMinutes(time);
		date.setHours(hour);
		date.setMinutes(minutes);

		return date;
	}

	public static boolean isWeekEnd(Date date) {
		boolean isWeekEnd = false;
		int day = date.getDay();
		if (day == 0 || day == 6) {
			isWeekEnd = true;
		}

		return isWeekEnd;
	}

	/**
	 * Sets holidays list.
	 * 
	 * @param holidaysList
	 *            the holidaysList to set
	 */
	public static void setHolidaysList(List<Holiday> holidaysList) {
		// The list is copied, so later changes to the caller's list have no effect here. The
		// getter returns the internal list itself.
		DateUtils.holidaysList = new ArrayList<Holiday>(holidaysList);
	}

	/**
	 * Gets holidays list.
	 * 
	 * @return the holidaysList
	 */
	public static List<Holiday> getHolidaysList() {
		return holidaysList;
	}

	/**
	 * Identify if the given day is within the holidays list.
	 * 
	 * @param day
	 * @return
	 */
	public static boolean isHoliday(Date day) {
		boolean result = false;
		for (Holiday vac : holidaysList) {
			if (compareDates(FWDate.toDate(vac.getDay()), day, COMPARE_PRECISION.DAY) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Extracts the holiday corresponding to the given day.
	 * 
	 * @param day
	 * @return
	 */
	public static Holiday getHoliday(Date day) {
		Holiday result = null;
		for (Holiday vac : holidaysList) {
			if (compareDates(FWDate.toDate(vac.getDay()), day, COMPARE_PRECISION.DAY) == 0) {
				result = vac;
				break;
			}
		}
		return result;
	}

	/**
	 * Identifies if the two given dates are within the same day. This method
	 * ignores time information and takes the day start offset into account.
	 * 
	 * @param dateOne
	 * @param dateTwo
	 * @return
	 */
	public static boolean areOnTheSameDay(Date dateOne, Date dateTwo) {
		Date start;
		Date end;
		// The dates are ordered only so the clones can be assigned. The result does not depend on
		// the argument order.
		if (dateTwo.getTime() > dateOne.getTime()) {
			end = (Date) dateTwo.clone();
			start = (Date) dateOne.clone();
		} else {
			start = (Date) dateTwo.clone();
			end = (Date) dateOne.clone();
		}

		if (DateUtils.dayStartsAt != 0) {
			// Both instants are moved back by the day start, so that times before it count toward
			// the previous day. For example, 05:00 belongs to yesterday when the day starts at 6.
			long time = start.getTime()
					- ((1000 * 60 * 60) * ((int) DateUtils.dayStartsAt));
			start = new Date(time);

			time = end.getTime()
					- ((1000 * 60 * 60) * ((int) DateUtils.dayStartsAt));
			end = new Date(time);
		}
		return start.getDate() == end.getDate()
				&& start.getMonth() == end.getMonth()
				&& start.getYear() == end.getYear();
	}

	/**
	 * Rounds the time according to the precision level.
	 * 
	 * @param time
	 *            to be rounded.
	 * @return the rounded time.
	 */
	public static Date roundTime(Date time, TIME_PRECISION rounding) {
		time.setSeconds(0);
		if (rounding == TIME_PRECISION.QUARTER_HOUR) {
			int minutes = time.getMinutes();
			if (minutes < 15) {
				minutes = 0;
			} else if (minutes < 30) {
				minutes = 15;
			} else if (minutes < 45) {
				minutes = 30;
			} else if (minutes < 60) {
				minutes = 45;
			} else { // equal to 60 then matches next hour
				minutes = 0;
			}
			time.setMinutes(minutes);
		}
		return time;
	}

	/**
	 * Calculates the amount of time units per hour multiplied by the time
	 * interval.
	 * 
	 * @param timeIn
	 * @param timeOut
	 * @param unitsPerHour
	 * @return
	 */
	public static int calculateTimeUnits(double timeIn, double timeOut,
			double unitsPerHour) {
		double duration = timeOut - timeIn;
		// Truncates toward zero. For example, 4 units per hour over 1.6 hours gives 6.4, which
		// becomes 6. A reversed range gives a negative result.
		return (int) (unitsPerHour * duration);
	}

	/**
	 * If hour and minutes is in double it converts them into date time and sets
	 * into the date .
	 * 
	 * @param date
	 * @param time
	 */

	public static void setDateTimeAsDouble(Date date, double time) {
		resetTime(date);
		int hour = DateUtils.doubleTimeToHour(time, false);
		int minutes = DateUtils.doubleTimeToMinutes(time);

		date.setHours(hour);
		date.setMinutes(minutes);
		date.setSeconds(0);
	}
}
