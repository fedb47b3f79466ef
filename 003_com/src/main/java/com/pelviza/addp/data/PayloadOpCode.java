/*
 * Maps each payload operation code to its numeric value and to a length kept in a static table
 * indexed by that value. A raw code becomes a constant through parse, and length then reads that
 * constant's slot in the table. The table is filled once, after all constants exist, so length
 * needs no setup before it is called.
 */
package com.pelviza.addp.data;

public enum PayloadOpCode
{
	ADDP_PAD(0x00),
	ADDP_MAC(0x01),
	ADDP_IPADDR(0x02),
	ADDP_SUBMASK(0x03),
	ADDP_NAME(0x04),
	ADDP_DOMAIN(0x05),
	ADDP_HWTYPE(0x06),
	ADDP_HWREV(0x07),
	ADDP_FEPREV(0x08),
	ADDP_MSG(0x09),
	ADDP_RESULT(0x0a),
	ADDP_GATEWAY(0x0b),
	ADDP_ADVIOSRY(0x0c),
	ADDP_HWNAME(0x0d),
	ADDP_REALPORT(0x0e),
	ADDP_DNS(0x0f),
	ADDP_DHCP(0x10),
	ADDP_ERRCODE(0x11),
	ADDP_PORT_CNT(0x12),
	ADDP_SECURE_RP(0x13),
	ADDP_VERSION(0x14),
	ADDP_VENDOR_GUID(0x15),
	ADDP_IF_TYPE(0x16),
	ADDP_CHALLENGE(0x17),
	ADDP_CAP_PORT(0x18),
	ADDP_EDP_DEVID(0x1a),
	ADDP_EDP_ENABLED(0x1b),
	ADDP_EDP_URL(0x1c),
	ADDP_WL_SSID(0xe0),
	ADDP_WL_AUTO_SSID(0xe1),
	ADDP_WL_TX_ENH_POWR(0xe2),
	ADDP_WL_AUTH_MODE(0xe3),
	ADDP_WL_ENC_MODE(0xe4),
	ADDP_WL_ENC_KEY(0xe5),
	ADDP_WL_CUR_COUNTRY(0xe6),
	ADDP_WL_COUNTRY_LIST(0xe7);

	/**
	 * Numeric code of the constant and also the index used by length(), so every value must stay
	 * below the table size of 0xE8.
	 */
	int opcode;

	PayloadOpCode(int opcode) {
		this.opcode = opcode;
	}

	public int intValue() {
		return opcode;
	}

	/**
	 * Indexed by opcode. Slots for numbers that have no constant stay 0, but length() only ever
	 * reads slots of declared constants.
	 */
	final static int opcodeLength[];

	static
	{
		// 0xE8 is one past the highest code, 0xE7, so a new, higher code needs a larger array, or
		// the index is out of bounds and class initialization fails.
		opcodeLength = new int[0xE8];
		// -1 is stored for codes that get no fixed length here, so length() can return -1 as well
		// as a positive size.
		opcodeLength[ADDP_PAD.intValue()] = -1;
		opcodeLength[ADDP_MAC.intValue()] = 6;
		opcodeLength[ADDP_IPADDR.intValue()] = 4;
		opcodeLength[ADDP_SUBMASK.intValue()] = 4;
		opcodeLength[ADDP_NAME.intValue()] = -1;
		opcodeLength[ADDP_DOMAIN.intValue()] = -1;
		opcodeLength[ADDP_HWTYPE.intValue()] = 1;
		opcodeLength[ADDP_HWREV.intValue()] = 1;
		opcodeLength[ADDP_FEPREV.intValue()] = -1;
		opcodeLength[ADDP_MSG.intValue()] = -1;
		opcodeLength[ADDP_RESULT.intValue()] = 1;
		opcodeLength[ADDP_GATEWAY.intValue()] = 4;
		opcodeLength[ADDP_ADVIOSRY.intValue()] = 2;
		opcodeLength[ADDP_HWNAME.intValue()] = -1;
		opcodeLength[ADDP_REALPORT.intValue()] = 2;
		opcodeLength[ADDP_DNS.intValue()] = 4;
		opcodeLength[ADDP_DHCP.intValue()] = 1;
		opcodeLength[ADDP_ERRCODE.intValue()] = 1;
		opcodeLength[ADDP_PORT_CNT.intValue()] = 1;
		opcodeLength[ADDP_SECURE_RP.intValue()] = 1;
		opcodeLength[ADDP_VERSION.intValue()] = 2;
		opcodeLength[ADDP_VENDOR_GUID.intValue()] = 16;
		opcodeLength[ADDP_IF_TYPE.intValue()] = 1;
		opcodeLength[ADDP_CHALLENGE.intValue()] = 14;
		opcodeLength[ADDP_CAP_PORT.intValue()] = 2;
		opcodeLength[ADDP_EDP_DEVID.intValue()] = 16;
		opcodeLength[ADDP_EDP_ENABLED.intValue()] = 1;
		opcodeLength[ADDP_EDP_URL.intValue()] = -1;
		opcodeLength[ADDP_WL_SSID.intValue()] = -1;
		opcodeLength[ADDP_WL_AUTO_SSID.intValue()] = 2;
		opcodeLength[ADDP_WL_TX_ENH_POWR.intValue()] = 2;
		opcodeLength[ADDP_WL_AUTH_MODE.intValue()] = 2;
		opcodeLength[ADDP_WL_ENC_MODE.intValue()] = 2;
		opcodeLength[ADDP_WL_ENC_KEY.intValue()] = -1;
		opcodeLength[ADDP_WL_CUR_COUNTRY.intValue()] = 2;
		opcodeLength[ADDP_WL_COUNTRY_LIST.intValue()] = -1;
	}

	public int length() {
		return opcodeLength[opcode];
	}

	/**
	 * Checks the constants in declaration order and returns null, not an exception, when value
	 * matches none of them.
	 */
	public static PayloadOpCode parse(int value)
	{
		for (PayloadOpCode code : values())
		{
			if (code.intValue() == value) {
				return code;
			}
		}

		return null;
	}
}
