/*
 * Holds a message's fields in two tables and converts them to and from bytes. Fixed and
 * length-prefixed fields are keyed by FieldDataType, and opcode records are keyed by
 * PayloadOpCode. Both directions walk the field list MessageFormat gives for the message type, so
 * byte order on the wire is that list's order, not insertion order.
 */
package com.pelviza.addp.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class Payload {

	private MessageType _msgType;
	/**
	 * Opcode records, filled only by parse from an extended section.
	 */
	private Hashtable<PayloadOpCode, PacketField> _dyn_payload = new Hashtable<PayloadOpCode, PacketField>();
	/**
	 * Static and dynamic fields share this table, since both are keyed by their field type.
	 */
	private Hashtable<FieldDataType, PacketField> _sta_payload = new Hashtable<FieldDataType, PacketField>();
	
	public Payload(MessageType mt)
	{
		_msgType = mt;
	}
	
	public PacketField getData(PayloadOpCode type)
	{
		return _dyn_payload.get(type);
	}
	
	public PacketField getData(FieldDataType type)
	{
		return _sta_payload.get(type);
	}
	
	public void putData(PayloadOpCode type, PacketField data)
	{ 
		_dyn_payload.put(type, data); 
	}
	
	public void putData(FieldDataType type, PacketField data)
	{ 
		_sta_payload.put(type, data); 
	}
	
	public byte[] getBytes() throws IOException
	{
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		PacketOutputStream stream = new PacketOutputStream(bstream);
		// The type must have a format entry, and every static or dynamic field in it must have
		// been put, since the lookup result is used directly.
		FieldDataType[] format = MessageFormat.getFormat(_msgType);
		for (int i = 0; i < format.length; i++)
		{
			FieldDataType ft = format[i];
			switch (ft.getFieldType())
			{
			case DYNAMIC:
			case STATIC:
			{
				stream.write(_sta_payload.get(ft).toByteArray());
				break;
			}
			case EXENTED:
			default:
			{
				// Extended fields are not written
				break;
			}
			}
		}
		return bstream.toByteArray();
	}
	
	public static Payload parse(MessageType type, byte[] payloadData) throws Exception
	{
		Payload payload = new Payload(type);
		PacketInputStream stream = new PacketInputStream(payloadData);
		FieldDataType[] format = MessageFormat.getFormat(type);
		// A type without a format, such as NULL, yields a null payload after a notice is printed.
		if (format == null)
		{
			System.out.println("MessageFormat for " + type.toString() + " Doesn't exist.");
			return null;
		}
		for (int i = 0; i < format.length; i++)
		{
			PacketField pf;
			FieldDataType pdt = format[i];
			switch(pdt.getFieldType())
			{
			case STATIC: 		
			{
				pf = PacketFieldStatic.parse(pdt, stream);
				if (pf != null)
				{
					// If a type repeats in the format, the first parsed value is kept and the
					// later bytes are still consumed; continue moves on to the next format entry.
					if (payload._sta_payload.containsKey(((PacketFieldStatic) pf).getFieldDataType())) continue;
					payload._sta_payload.put(((PacketFieldStatic) pf).getFieldDataType(), pf);
				}
				break;
			}
			case DYNAMIC: 	
			{
				pf = PacketFieldDynamic.parse(pdt, stream);
				if (pf != null)
				{
					if (payload._sta_payload.containsKey(((PacketFieldDynamic) pf).getFieldDataType())) continue;
					payload._sta_payload.put(((PacketFieldDynamic) pf).getFieldDataType(), pf);
				}
				break; 
			}
			case EXENTED: 
			{
				// Opcode records are read until the payload bytes run out, so any format entry
				// after this one would find no bytes left.
				while (stream.available() > 0)
				{
					pf = PacketFieldExtended.parse(stream);
					if (pf != null)
					{
						// Here continue returns to the while loop: a repeated opcode keeps its
						// first record, and reading goes on.
						if (payload._dyn_payload.containsKey(((PacketFieldExtended) pf).getOpcode())) continue;
						payload._dyn_payload.put(((PacketFieldExtended) pf).getOpcode(), pf);
					}
				}
				break; 
			}
			}
		}
		return payload;
	}
	
}
