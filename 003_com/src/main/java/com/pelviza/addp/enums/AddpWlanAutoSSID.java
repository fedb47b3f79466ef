/*
 * Converts the automatic SSID setting between its codes 0 and 1 and the constants, treating any
 * other code as DISABLED.
 */
package com.pelviza.addp.enums;

/**
 * This enum identifies the possible Device Automatic SSID status. 
 * 
 * @see #getValue()
 * @see #getType(int)
 */
public enum AddpWlanAutoSSID {	
	
	/** Disabled */
	DISABLED(0),
	
	/** Enabled */
	ENABLED(1);
	
	private int _type;
	
	private AddpWlanAutoSSID(int type) {
		_type = type;
	}
	
	/**
	 * Returns the integer value associated to this state of ADDP automatic SSID.
	 * 
	 * @return The internal value associated to the AddpWlanAutoSSID type value.  
	 */
	public int getValue() {
		return _type;
	}
	
	/**
	 * Returns the AddpWlanAutoSSID identified by the given value.
	 * 
	 * @param value the integer value of the result.
	 * 
	 * @return The AddpWlanAutoSSID type value identified by the given integer number.
	 */
	public static AddpWlanAutoSSID getType(int value) {
		// Exact codes win because they come first; getType(-1) matches DISABLED through value + 1,
		// and getType(2) reaches the DISABLED fallback.
		for (AddpWlanAutoSSID sec : AddpWlanAutoSSID.values())
			if (sec._type == value || sec._type == (value + 1))
				return sec;
		return AddpWlanAutoSSID.DISABLED;
	}
}
