package com.elrelix.webclient.shared.util;

import com.elrelix.webclient.shared.resources.MessageConstants;
import com.google.gwt.core.client.GWT;

import java.util.Date;

/**
 * TimeHelper, the helper class to control Time related issues in the
 * current system.
 * 
 * 
 */
public class TimeHelper {
	private static MessageConstants constants = (MessageConstants) GWT
			.create(MessageConstants.class);

	/**
	 * Provides the relative time in days, months or years between the
	 * given day and today in a string.
	 * 
	 * @param day
	 *            the given day to calculate the relative time.
	 * @return the relative time such as "today", "yesterday", "in 2 days",
	 *         etc.
	 */
	public static String getRelativeTime(Date day) {
		Date today = new Date();
		DateUtils.resetTime(today);
		Date selectedDay = (Date) day.clone();
		DateUtils.resetTime(selectedDay);

		// Both dates sit at the day-start hour, so the difference is a whole number of days, give
		// or take a daylight saving hour. Rounding to the nearest day absorbs that hour.
		long diff = today.getTime() - selectedDay.getTime();
		// transform miliseconds into days.
		int days = Long.valueOf(Math.round(diff / (1000.0 * 60 * 60 * 24))).intValue();

		String relativeTime = "";
		// A difference of 0 days reports "today".
		if (days == 0) {
			relativeTime = constants.timeToday();
		} else if (DateUtils.compareDates(today, selectedDay,
				DateUtils.COMPARE_PRECISION.DAY) > 0) {
			if (days == 1) {
				relativeTime = constants.timeYesterday();
			} else if (days < 30) {
				relativeTime = constants.timeDaysAgo(days);
			} else if (days < 365) {
				// Months are approximated as 30 days and years as 365 days. For example, 45 days
				// gives 1 month, and 400 days gives 1 year.
				int months = days / 30;
				relativeTime = constants.timeMonthsAgo(months);
			} else {
				int years = days / 365;
				relativeTime = constants.timeYearsAgo(years);
			}
		} else {
			days = days * (-1);
			if (days == 1) {
				relativeTime = constants.timeTomorrow();
			} else if (days < 30) {
				relativeTime = constants.timeInDays(days);
			} else if (days < 365) {
				int months = days / 30;
				relativeTime = constants.timeInMonths(months);
			} else {
				int years = days / 365;
				relativeTime = constants.timeInYears(years);
			}
		}
		return relativeTime;
	}
}
