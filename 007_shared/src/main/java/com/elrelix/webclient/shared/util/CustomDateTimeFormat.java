package com.elrelix.webclient.shared.util;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.i18n.client.constants.TimeZoneConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Date and Time helper class, caching its instances per pattern.
 * 
 */
public class CustomDateTimeFormat extends DateTimeFormat {

	/**
	 * Cache keyed by the exact pattern string, so patterns that differ only in spelling get
	 * separate instances. Entries are never evicted, and the map has no locking.
	 */
	private static final Map<String, CustomDateTimeFormat> cache = new HashMap<String, CustomDateTimeFormat>();
	public static final TimeZoneConstants timeZoneContants = (TimeZoneConstants) GWT
			.create(TimeZoneConstants.class);

	/**
	 * Constructs a DateTimeFormat.
	 * 
	 * @param pattern
	 *            the pattern to be used when formatting and parsing
	 */
	protected CustomDateTimeFormat(String pattern) {
		super(pattern);
	}

	/**
	 * Class instance getter
	 * 
	 * @param pattern
	 * @return
	 */
	public static CustomDateTimeFormat getFormat(String pattern) {
		// retrieving from cache
		CustomDateTimeFormat dtf = cache.get(pattern);
		// A cached instance is returned as is, so every caller of the same pattern shares one
		// formatter object.
		if (dtf != null) {
			return dtf;
		}
		// creating instance
		dtf = new CustomDateTimeFormat(pattern);
		// storing into cache
		cache.put(pattern, dtf);
		// returning instance
		return dtf;
	}

	/**
	 * Instance getter of the default day format: 'yyyy-MM-dd'.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getDayFormat() {
		return getFormat("yyyy-MM-dd");
	}

	/**
	 * Instance getter of the date and time format: 'yyyy-MM-dd HH:mm:ss'.
	 * 
	 * @return
	 */
	public static CustomDateTimeFormat getDayAndTimeFormat() {
		return getFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public String format(Date date) {
		return format(date, false);
	}

	/**
	 * Formats the date with the default format method.
	 * 
	 * @param date
	 * @param keepSameTimeZone
	 *            currently not used; the date is always formatted in the
	 *            current timezone.
	 * @return
	 */
	public String format(Date date, boolean keepSameTimeZone) {
		return super.format(date);
	}

	/**
	 * Identifies the current time zone.
	 * 
	 * @return
	 */
	public static String getTimeZone() {
		// Formats the current moment with the "v" pattern, so the result reflects the zone that
		// applies right now, not for any other date.
		return CustomDateTimeFormat.getFormat("v").format(new Date());
	}

	/**
	 * Creates new {@link TimeZone} from given date.
	 * 
	 * @param date
	 * @return
	 */
	public static TimeZone getTZ(final Date date) {
		// The offset comes from this one date, so the zone built here is fixed and does not follow
		// daylight saving changes on other dates.
		return TimeZone.createTimeZone(date.getTimezoneOffset());
	}

}
