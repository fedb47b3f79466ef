package com.elrelix.webclient.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers that compile for both the GWT client and the server.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True for null, "" and text of white space only.
	 */
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * A new, modifiable list of the given strings in their order.
	 */
	public static List<String> createStringList(String... values) {
		List<String> list = new ArrayList<String>();
		for (String value : values) {
			list.add(value);
		}
		return list;
	}
}
