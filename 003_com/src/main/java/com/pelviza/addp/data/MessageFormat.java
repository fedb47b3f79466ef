/*
 * Holds, for each message type, the ordered list of fields its payload carries. Payload follows
 * this order both when writing and when parsing, so an entry here defines the wire layout of that
 * type. Types with no entry, such as NULL or COUNTRY_LIST_REQ, yield null from getFormat.
 */
package com.pelviza.addp.data;

import java.util.HashMap;

public class MessageFormat {
	private static HashMap<MessageType, FieldDataType[]> dataOrder = new HashMap<MessageType, FieldDataType[]>();
	
	static
	{
		dataOrder.put(MessageType.CONF_REQ, new FieldDataType[]{ FieldDataType.MACADDRESS });
		// Reply types consist only of PAYLOAD, meaning the whole payload is a run of opcode
		// records read until the data ends.
		dataOrder.put(MessageType.CONF_REPLY, new FieldDataType[]{ FieldDataType.PAYLOAD });
		
		// Fixed-width fields first, then the one-byte-prefixed password, which is the layout
		// setNetwork produces.
		dataOrder.put(MessageType.SET_ADDR, new FieldDataType[]{ FieldDataType.IP, FieldDataType.SUBNET, FieldDataType.GATEWAY, FieldDataType.MACADDRESS, FieldDataType.PASSWORD_LEN_DATA });
		dataOrder.put(MessageType.SET_ADDR_REPLY, new FieldDataType[]{ FieldDataType.PAYLOAD });
		
		dataOrder.put(MessageType.REBOOT, new FieldDataType[]{ FieldDataType.MACADDRESS, FieldDataType.PASSWORD_LEN_DATA });
		dataOrder.put(MessageType.REBOOT_REPLY, new FieldDataType[]{ FieldDataType.PAYLOAD });
		
		dataOrder.put(MessageType.DHCP, new FieldDataType[]{ FieldDataType.DHCP, FieldDataType.MACADDRESS, FieldDataType.PASSWORD_LEN_DATA });
		
		dataOrder.put(MessageType.SET_WL, new FieldDataType[]{ FieldDataType.MACADDRESS, FieldDataType.PASSWORD_LEN_DATA });
		
		dataOrder.put(MessageType.EDP, new FieldDataType[]{ FieldDataType.EDP_ENABLED, FieldDataType.EDP_URL_LEN_DATA, FieldDataType.MACADDRESS, FieldDataType.PASSWORD_LEN_DATA });
		
		dataOrder.put(MessageType.DHCP_REPLY, new FieldDataType[]{ FieldDataType.PAYLOAD });
	}
	
	public static FieldDataType[] getFormat(MessageType mt)
	{
		return dataOrder.get(mt);
	}
}
