/*
 * Lists the booking kinds and maps each to and from a lowercase text key. convertType and
 * parseType are inverses for every constant, so for a recognised s, parseType(convertType(s))
 * gives s in lowercase, e.g. "Project" becomes PROJECT and then "project".
 */
package com.elrelix.webclient.shared.booking;

public enum BookingType {
	PROJECT, MEDIAORDER, TASK, PERSONNEL, MAINTENANCE, REQUEST, UNDISCLOSED, SHIFT, TRAVEL;

	/**
	 * Matches case-insensitively, so "MediaOrder" gives MEDIAORDER. Unknown text or null gives
	 * null, because equalsIgnoreCase is called on the literal.
	 */
	public static BookingType convertType(String type) {
		BookingType result = null;
		if ("project".equalsIgnoreCase(type))
			result = PROJECT;
		else if ("mediaorder".equalsIgnoreCase(type))
			result = MEDIAORDER;
		else if ("task".equalsIgnoreCase(type))
			result = TASK;
		else if ("personnel".equalsIgnoreCase(type))
			result = PERSONNEL;
		else if ("maintenance".equalsIgnoreCase(type))
			result = MAINTENANCE;
		else if ("undisclosed".equalsIgnoreCase(type))
			result = UNDISCLOSED;
		else if ("request".equalsIgnoreCase(type))
			result = REQUEST;
		else if ("shift".equalsIgnoreCase(type))
			result = SHIFT;
		else if ("travel".equalsIgnoreCase(type))
			result = TRAVEL;
		return result;
	}

	/**
	 * Every constant has its own case, so any non-null argument gets a key.
	 */
	public static String parseType(BookingType type) {
		String result = null;
		switch (type) {
		case PROJECT:
			result = "project";
			break;
		case MEDIAORDER:
			result = "mediaorder";
			break;
		case TASK:
			result = "task";
			break;
		case PERSONNEL:
			result = "personnel";
			break;
		case MAINTENANCE:
			result = "maintenance";
			break;
		case UNDISCLOSED:
			result = "undisclosed";
			break;
		case REQUEST:
			result = "request";
			break;
		case  SHIFT:
			result = "shift";
			break;
		case  TRAVEL:
			result = "travel";
			break;
		}		
		return result;
	}
}
