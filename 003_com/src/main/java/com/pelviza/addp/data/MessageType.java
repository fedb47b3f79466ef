package com.pelviza.addp.data;

/**
 * The 2-byte message type that follows the magic cookie in every ADDP message.
 *
 */
public enum MessageType {
	/** NULL Message. Returned for unknown opcodes. */
	NULL(0x0000),
	/** ADDP configuration request message. **/
	CONF_REQ(0x0001),
	/** ADDP configuration reply message. **/
	CONF_REPLY(0x0002),
	/** ADDP set address message. */
	SET_ADDR(0X0003),
	/** ADDP set address reply message. */
	SET_ADDR_REPLY(0X0004),
	/** ADDP reboot message. */
	REBOOT(0X0005),
	/** ADDP reboot reply message. */
	REBOOT_REPLY(0X0006),
	/** ADDP DHCP message. */
	DHCP(0X0007),
	/** ADDP DHCP reply message. */
	DHCP_REPLY(0X0008),
	/** ADDP set wireless config message. */
	SET_WL(0X0009),
	/** ADDP set wireless config reply message. */
	SET_WL_REPLY(0X000A),
	/** ADDP country list request message. */
	COUNTRY_LIST_REQ(0X000B),
	/** ADDP country list reply message. */
	COUNTRY_LIST_REPLY(0X000C),
	/** ADDP EDP message. */
	EDP(0X000D),
	/** ADDP command count. */
	CMD_CNT(0X000E),
	;
	
	private int type;
	private MessageType(int type)
	{
		this.type = type;
	}
	
	public int intValue()
	{
		return type;
	}
	
	public static MessageType getMessageTypeByOpcode(int opcode)
	{
		for (MessageType type : MessageType.values())
			if (type.type == opcode || type.type == (opcode+1)) return type;
		
		return NULL;
	}
}
