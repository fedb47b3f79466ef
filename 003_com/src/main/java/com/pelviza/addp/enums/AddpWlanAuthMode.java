/*
 * Maps WLAN authorization mode codes 0 to 3 to constants and back, defaulting to UNKNOWN for codes
 * outside that range.
 */
package com.pelviza.addp.enums;

/**
 * This enum type identifies the possible ADDP WLAN authorization modes status.
 * 
 * @see #getType(int)
 * @see #getValue()
 */
public enum AddpWlanAuthMode {

	/** Unknown. */
	UNKNOWN(0),

	/** Open system. */
	OPEN_SYSTEM(1),

	/** Shared key. */
	SHARED_KEY(2),

	/** Open shared key. */
	OPEN_SHARED_KEY(3);

	private int _type;

	/** 
	 * Private class constructor.
	 * @param type the type value.
	 */
	private AddpWlanAuthMode(int type) {
		_type = type;
	}

	/**
	 * Returns the integer value associated to this WLAN Auth Mode Status.
	 * @return The internal value associated to the AddpWlanAuthMode status type value.  
	 */
	public int getValue() {
		return _type;
	}

	/**
	 * Returns the AddpWlanAuthMode identified by the given value.
	 * @param value the integer value of the WLAN Auth Mode Status.
	 * @return The AddpWlanAuthMode status type value identified by given integer number.
	 */
	public static AddpWlanAuthMode getType(int value) {
		// First match in declaration order on value or value + 1, so getType(2) is SHARED_KEY,
		// getType(-1) is UNKNOWN through value + 1, and getType(4) is UNKNOWN through the
		// fallback.
		for (AddpWlanAuthMode sec : AddpWlanAuthMode.values())
			if (sec._type == value || sec._type == (value + 1))
				return sec;
		return AddpWlanAuthMode.UNKNOWN;
	}
}
