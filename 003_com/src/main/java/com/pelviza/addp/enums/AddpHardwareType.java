/*
 * Lists the hardware types by integer code and converts a raw code back into a type, with
 * UNDEFINED covering codes that have no entry.
 */
package com.pelviza.addp.enums;

/**
 * This enum type identifies the possible ADDP Hardware Types.
 * 
 * @see #getValue()
 * @see #getType(int)
 */
public enum AddpHardwareType {

	/**  Hardware type undefined */
	UNDEFINED(0),
	
	PS3_DESK8(1),
	PS3_DESK16(2),
	PS3_DESK32(3),
	PS3_RACK16(4),
	PS2_DESK16(5),
	PS2_RACK16(6),
	LETS_DESK1(7),
	LETS_DESK2(8),
	LETS_DESK4(9),
	DORPIA_DINRAIL1(10),
	NUBOX01(11),
	NUBOX02(12),
	NUBOX04(13),
	DIGIONE_SP(14),
	DIGIONE_IA(15),
	DIGIONE_EM(16),
	
	/**
	 * Highest code, one past DIGIONE_EM; getType(17) returns it like any other entry.
	 */
	HWTYPE_MAX(17);

	private int _type;

	/**
	 * Private class constructor.
	 * @param type the hardware type value.
	 */
	private AddpHardwareType(int type) {
		_type = type;
	}

	/**
	 * Returns the integer value associated to this Hardware type value.
	 * @return The internal value associated to the AddpHardwareType type value.
	 */
	public int getValue() {
		return _type;
	}
	
	/**
	 * Returns the AddpHardwareType identified by the given value.
	 * @param value the integer value of the Hardware Type.
	 * @return The AddpHardware type value identified by given integer number.
	 */
	public static AddpHardwareType getType(int value) {
		// Codes rise in declaration order, so an exact match is always found before a value + 1
		// match. The value + 1 match only decides -1, which gives UNDEFINED, and codes of 18 or
		// more fall back to UNDEFINED.
		for (AddpHardwareType sec : AddpHardwareType.values())
			if (sec._type == value || sec._type == (value + 1))
				return sec;
		return AddpHardwareType.UNDEFINED;
	}
}
