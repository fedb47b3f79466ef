/*
 * Maps WLAN encryption mode codes 0 to 3 to constants and back; codes outside that range become
 * UNKNOWN.
 */
package com.pelviza.addp.enums;

/**
 * This enum type identifies the possible ADDP WLAN encryption modes status.
 * 
 * @see #getType(int)
 * @see #getValue()
 */
public enum AddpWlanEncMode {

	/** Unknown. */
	UNKNOWN(0),
	
	/** None. */
	MODE_NONE(1),
	
	/** WEP40. */
	MODE_WEP40(2),
	
	/** WEP128. */
	MODE_WEP128(3);

	private int _type;

	/**
	 * Private class constructor.
	 * @param type the security mode value.
	 */
	private AddpWlanEncMode(int type) {
		_type = type;
	}

	/**
	 * Returns the integer value associated to this WLAN Encryption Mode Status.
	 * @return The internal value associated to the AddpWlanEncMode status type value. 
	 */
	public int getValue() {
		return _type;
	}
	
	/**
	 * Returns the AddpWlanEncMode identified by the given value.
	 * @param value the integer value of the WLAN Encryption Mode Status.
	 * @return The AddpWlanEncMode status type value identified by given integer number.
	 */
	public static AddpWlanEncMode getType(int value) {
		// Declaration order, with a match on value or value + 1, so getType(3) is MODE_WEP128,
		// getType(-1) is UNKNOWN through value + 1, and getType(7) falls back to UNKNOWN.
		for (AddpWlanEncMode sec : AddpWlanEncMode.values())
			if (sec._type == value || sec._type == (value + 1))
				return sec;
		return AddpWlanEncMode.UNKNOWN;
	}
}
