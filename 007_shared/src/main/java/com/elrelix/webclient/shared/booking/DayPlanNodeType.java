/*
 * Names the kinds of node in a day plan and maps text to them.
 */
package com.elrelix.webclient.shared.booking;

public enum DayPlanNodeType {
	PROJECT, BINDER, BOOKING, MEDIAORDER, TASKS, PERSONNEL, OTHER;
	
	/**
	 * Matches case-insensitively. Any text not listed, such as "task" without the s, maps to
	 * OTHER, so a non-null input never gives null.
	 */
	public static DayPlanNodeType convertType(String type) {
		DayPlanNodeType result = null;
		if (type.equalsIgnoreCase("project"))
			result = PROJECT;
		else if (type.equalsIgnoreCase("binder"))
			result = BINDER;
		else if (type.equalsIgnoreCase("booking"))
			result = BOOKING;
		else if (type.equalsIgnoreCase("mediaorder"))
			result = MEDIAORDER;
		else if (type.equalsIgnoreCase("tasks"))
			result = TASKS;
		else if (type.equalsIgnoreCase("personnel"))
			result = PERSONNEL;		
		else
			result = OTHER;
		return result;
	}
}
