/*
 * Represents one ADDP message as a magic cookie, a message type and a payload of fields. It
 * converts to and from the wire layout: cookie, two-byte type, two-byte payload length, then the
 * payload bytes. The static factories build outgoing requests by filling the payload fields that
 * MessageFormat lists for their type. parse does the reverse for received bytes and lets Payload
 * pick fields by the type's format. The factories print or swallow errors and return null rather
 * than throwing.
 */
package com.pelviza.addp.data;

import com.pelviza.addp.IPAddress;
import com.pelviza.addp.MACAddress;
import com.pelviza.addp.MagicCookie;

import java.io.ByteArrayOutputStream;

public class Message {

	public MagicCookie _cookie;
	private MessageType _type;
	private Payload _payload;
	
	public Message(MagicCookie cookie, MessageType type)
	{
		_type = type;
		_cookie = cookie;
		// The payload keeps the type so it can look up the field order when serialized.
		_payload = new Payload(_type);
	}
	
	public MagicCookie getMagicCookie()
	{
		return _cookie;
	}
	
	public MessageType getType() {
		return _type;
	}
	
	/**
	 * Looks up a static or dynamic field; returns null when the message has no such field.
	 */
	public byte[] getData(FieldDataType ft)
	{
		PacketField pf = _payload.getData(ft);
		if (pf != null) return pf.getData();
		return null;
	}
	
	public PacketInputStream getDataAsStream(FieldDataType ft)
	{
		PacketField pf = _payload.getData(ft);
		if (pf != null) return pf.getDataAsStream();
		return null;
	}
	
	/**
	 * Looks up an opcode record from a reply's extended section; returns null when it is absent.
	 */
	public byte[] getData(PayloadOpCode poc)
	{
		PacketField pf = _payload.getData(poc);
		if (pf != null) return pf.getData();
		return null;
	}
	
	public PacketInputStream getDataAsStream(PayloadOpCode poc)
	{
		PacketField pf = _payload.getData(poc);
		if (pf != null) return pf.getDataAsStream();
		return null;
	}
	
	public byte[] getBytes()
	{
		try
		{
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			PacketOutputStream stream = new PacketOutputStream(bstream);
			
			stream.write(_cookie.getBytes());
			stream.writeInt(_type.intValue(), 2); // WRITE TYPE TWO BYTES
			
			byte[] payload = _payload.getBytes();
			// The length comes from the serialized payload, so for a search carrying a 6-byte MAC
			// it is 6.
			stream.writeInt(payload.length, 2); // WRITE PAYLOAD LENGTH TWO BYTES
			stream.write(payload);
			
			return bstream.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Null signals that serialization failed, for example when a field listed for the type was
		// never set.
		return null;
	}

	public static Message newSearch(MagicCookie cookie, MACAddress mac)
	{
		try
		{
			Message msg = new Message(cookie, MessageType.CONF_REQ);
			msg.setMAC(mac);
			return msg;
		}
		catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
	public static Message rebootDevice(MagicCookie cookie, MACAddress mac, String password)
	{
		try
		{
			Message msg = new Message(cookie, MessageType.REBOOT);
			msg.setMAC(mac);
			msg.setPassword(password);
			return msg;
		}
		catch (Exception e){ }
		return null;
	}
	
	public static Message setDHCP(MagicCookie cookie, MACAddress mac, boolean enable, String password)
	{
		try
		{
			Message msg = new Message(cookie, MessageType.DHCP);
			msg.setMAC(mac);
			msg.setPassword(password);
			// The DHCP flag is a single byte, 1 to enable and 0 to disable.
			msg._payload.putData(FieldDataType.DHCP, PacketFieldStatic.parse(FieldDataType.DHCP, new byte[]{(byte) (enable ? 1 : 0)}));
			return msg;
		}
		catch (Exception e) {	}
		return null;
	}
	
	public static Message setNetwork(MagicCookie cookie, MACAddress mac, IPAddress ip, IPAddress mask, IPAddress gateway, String password)
	{
		try
		{
			// Wire order follows MessageFormat, not the order of these calls: IP, subnet, gateway,
			// MAC, then password. With a 3-byte password the payload is 4+4+4+6+1+3 = 22 bytes.
			Message msg = new Message(cookie, MessageType.SET_ADDR);
			msg.setMAC(mac);
			msg.setPassword(password);
			msg._payload.putData(FieldDataType.IP, PacketFieldStatic.parse(FieldDataType.IP, ip.getBytes()));
			msg._payload.putData(FieldDataType.SUBNET, PacketFieldStatic.parse(FieldDataType.SUBNET, mask.getBytes()));
			msg._payload.putData(FieldDataType.GATEWAY, PacketFieldStatic.parse(FieldDataType.GATEWAY, gateway.getBytes()));
			return msg;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private void setPassword(String password)
	{
		try
		{
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			PacketOutputStream ostream = new PacketOutputStream(bstream);
			// Encoded with the platform default charset; a null password throws here and the field
			// stays unset.
			byte[] passwordBytes = password.getBytes();
			// The length prefix is one byte wide, so only the low byte of the length is written.
			ostream.writeInt(passwordBytes.length, FieldDataType.PASSWORD_LEN_DATA.getLength());
			ostream.write(passwordBytes);
			
			// Re-parsing the prefixed bytes builds a dynamic field whose stored length matches its
			// data.
			PacketField field = PacketFieldDynamic.parse(FieldDataType.PASSWORD_LEN_DATA, bstream.toByteArray());
			_payload.putData(FieldDataType.PASSWORD_LEN_DATA, field);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void setMAC(MACAddress mac)
	{
		try
		{
			_payload.putData(FieldDataType.MACADDRESS, PacketFieldStatic.parse(FieldDataType.MACADDRESS, mac.getBytes()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static Message parse(byte[] msg) throws Exception
	{
		PacketInputStream stream = new PacketInputStream(msg);
		byte[] cookieData = new byte[4];
		stream.read(cookieData);
		// Reads exactly four cookie bytes from the front of the message.
		MagicCookie cookie = MagicCookie.Parse(cookieData, 0);
		short type = stream.readShort();
		Message message = new Message(cookie, MessageType.getMessageTypeByOpcode(type));
		message._type = MessageType.getMessageTypeByOpcode(type);
		// The payload length is read as an unsigned 16-bit value, so 0xFFFF gives 65535.
		byte[] plddata = new byte[(int) stream.readInt(2)];
		stream.read(plddata);
		// Null when the type has no entry in MessageFormat, such as an unknown opcode mapped to
		// NULL.
		message._payload = Payload.parse(message._type, plddata);
		
		return message;
	}
}
