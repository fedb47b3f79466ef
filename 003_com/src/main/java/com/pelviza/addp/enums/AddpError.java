/*
 * Translates between ADDP result states and their integers, including the negative states
 * NO_RESPONSE and UNKOWN; getType maps a raw number to a state and answers UNKOWN when nothing
 * matches.
 */
package com.pelviza.addp.enums;

/**
 * Enumerate with the possible ADDP result states for operation.
 * 
 * @see #getValue()
 * @see #getType(int)
 */
public enum AddpError {

	/** Operation not ended */
	NO_RESPONSE(-2),

	/** Unknown error */
	UNKOWN(-1),

	/** Operation successful */
	SUCCESS(0),

	/** Authentication failure */
	AUTHENTICATON_FAILED(1),

	/** IP address in unit */
	UNIT_HAS_ADDRESS(2),

	/** Invalid field value */
	INVALID_VALUE(3),

	/** Invalid data length */
	INVALID_DATA(4),

	/** Unsupported command */
	UNSUPPORTED_COMMAND(5);

	private int _type;

	/**
	 * Private class constructor.
	 * 
	 * @param type the result state value.
	 */
	private AddpError(int type) {
		_type = type;
	}

	/**
	 * Returns the integer value associated to this state of result.
	 * 
	 * @return The internal value associated to the AddpError type value.  
	 */
	public int getValue() {
		return _type;
	}
	
	/**
	 * Returns the AddpError identified by the given value.
	 * 
	 * @param value the integer value of the result.
	 * 
	 * @return The AddpError type value identified by the given integer number.
	 */
	public static AddpError getType(int value) {
		// Tried in declaration order, the first match on value or value + 1 wins: getType(0) hits
		// SUCCESS exactly, getType(-3) hits NO_RESPONSE through value + 1, and getType(9) reaches
		// the fallback.
		for (AddpError sec : AddpError.values())
			if (sec._type == value || sec._type == (value + 1))
				return sec;
		return AddpError.UNKOWN;
	}
}
