package com.elrelix.webclient.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * List helper that compiles for both the GWT client and the server.
 */
public final class ListHelper {

	private ListHelper() {
	}

	/**
	 * A new, modifiable list of the given items in their order, so callers may append to it.
	 */
	public static <T> List<T> asList(T... items) {
		List<T> list = new ArrayList<T>();
		for (T item : items) {
			list.add(item);
		}
		return list;
	}
}
