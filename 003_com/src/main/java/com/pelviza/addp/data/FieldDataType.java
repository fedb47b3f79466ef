/*
 * Maps each numeric wire field id to a byte length and a category. STATIC fields have that many
 * data bytes, DYNAMIC fields use it as the width of a length prefix, and EXENTED marks the run of
 * opcode records. Both lookup arrays are indexed by id, so ids 3 and 10, which have no constant,
 * keep 0 and null.
 */
package com.pelviza.addp.data;

public enum FieldDataType {
	IP(1), PASSWORD_LEN_DATA(2),

	SUBNET(4), GATEWAY(5), MACADDRESS(6), DHCP(7), EDP_URL_LEN_DATA(8), EDP_ENABLED(9),

	PAYLOAD(11);

	private int _type;
	/**
	 * Sized by the largest id, PAYLOAD's 11, plus one, so every id is a valid index.
	 */
	private static final int[] _field_length = new int[FieldDataType.PAYLOAD
			.getInt() + 1];
	private static final FieldType[] _field_types = new FieldType[FieldDataType.PAYLOAD
			.getInt() + 1];
	static {
		// Byte length
		_field_length[FieldDataType.IP.getInt()] = 4;
		_field_length[FieldDataType.PASSWORD_LEN_DATA.getInt()] = 1;

		_field_length[FieldDataType.SUBNET.getInt()] = 4;
		_field_length[FieldDataType.GATEWAY.getInt()] = 4;
		_field_length[FieldDataType.MACADDRESS.getInt()] = 6;
		_field_length[FieldDataType.DHCP.getInt()] = 1;
		_field_length[FieldDataType.EDP_URL_LEN_DATA.getInt()] = 1;
		// -1 means the type has no fixed width.
		_field_length[FieldDataType.EDP_ENABLED.getInt()] = -1;
		_field_length[FieldDataType.PAYLOAD.getInt()] = -1;

		// Static/Dynamic/Extended
		_field_types[FieldDataType.IP.getInt()] = FieldType.STATIC;
		_field_types[FieldDataType.PASSWORD_LEN_DATA.getInt()] = FieldType.DYNAMIC;

		_field_types[FieldDataType.SUBNET.getInt()] = FieldType.STATIC;
		_field_types[FieldDataType.GATEWAY.getInt()] = FieldType.STATIC;
		_field_types[FieldDataType.MACADDRESS.getInt()] = FieldType.STATIC;
		_field_types[FieldDataType.DHCP.getInt()] = FieldType.STATIC;
		_field_types[FieldDataType.EDP_URL_LEN_DATA.getInt()] = FieldType.DYNAMIC;
		_field_types[FieldDataType.EDP_ENABLED.getInt()] = FieldType.STATIC;
		_field_types[FieldDataType.PAYLOAD.getInt()] = FieldType.EXENTED;
	}

	FieldDataType(int type) {
		_type = type;
	}
	
	public FieldType getFieldType() {
		return FieldDataType._field_types[_type];
	}

	/**
	 * For a DYNAMIC type this is the width of the length prefix, not the data size:
	 * PASSWORD_LEN_DATA returns 1.
	 */
	public int getLength() {
		return FieldDataType._field_length[_type];
	}

	public int getInt() {
		return _type;
	}

	/**
	 * Linear search; returns null for an id with no constant, such as 3.
	 */
	public static FieldDataType parse(int opcode) {
		for (FieldDataType type : FieldDataType.values())
			if (type.getInt() == opcode)
				return type;

		return null;
	}
}
