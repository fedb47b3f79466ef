/*
 * Converts between the two support states and their integer values; getType takes a raw value and
 * falls back to NOT_SUPPORTED when nothing matches.
 */
package com.pelviza.addp.enums;

/**
 * Enumerate with the device secure network protocols supported.
 * 
 * @see #getValue()
 * @see #getType(int)
 */
public enum AddpEncRealport {

	/** No */
	NOT_SUPPORTED(0),
	
	/** Si */
	IS_SUPPORTED(1);

	private int _type;

	/**
	 * Private class constructor.
	 * 
	 * @param type the secure protocol value.
	 */
	private AddpEncRealport(int type) {
		_type = type;
	}

	/**
	 * Returns the integer value associated to this Security protocol value.
	 * 
	 * @return The internal value associated to the AddpEncRealport type value.  
	 */
	public int getValue() {
		return _type;
	}
	
	/**
	 * Returns the AddpEncRealport identified by the given value.
	 * 
	 * @param value the integer value of the Secure Protocol.
	 * 
	 * @return The AddpEncRealport type value identified by given integer number.
	 */
	public static AddpEncRealport getType(int value) {
		// Constants are tried in order and the first whose value equals value or value + 1 wins,
		// so getType(-1) gives NOT_SUPPORTED through value + 1, and getType(5) reaches the
		// fallback.
		for (AddpEncRealport sec : AddpEncRealport.values())
			if (sec._type == value || sec._type == (value+ 1))
				return sec;
		return AddpEncRealport.NOT_SUPPORTED;
	}
}
