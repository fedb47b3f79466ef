/*
 * A fixed-width field with no header: its width is the field type's length, and its wire form is
 * the data bytes themselves.
 */
package com.pelviza.addp.data;

import java.io.IOException;

public class PacketFieldStatic implements PacketField{

	// Id
	private FieldDataType _type;
	
	private byte[] _data;
	
	public PacketFieldStatic() {}
	
	public FieldDataType getFieldDataType() {
		return _type;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	public byte[] toByteArray() {
		// Returns the stored array itself, so the encoded form and getData share one array.
		return _data;
	}
	
	public PacketInputStream getDataAsStream() {
		return new PacketInputStream(_data);
	}
	
	public PacketInputStream toDataStream() {
		return getDataAsStream();
	}

	public static PacketField parse(FieldDataType type, byte[] data) throws IOException
	{
		PacketInputStream stream = new PacketInputStream(data);
		
		return parse(type, stream);
	}
	public static PacketField parse(FieldDataType type, PacketInputStream stream) throws IOException
	{
		PacketFieldStatic pfs = new PacketFieldStatic();
		pfs._type = type;
		// Reads exactly the type's width, such as 6 bytes for MACADDRESS.
		pfs._data = new byte[type.getLength()];
		stream.read(pfs._data);
		
		return pfs;
	}
}
