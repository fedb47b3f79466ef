/*
 * A length-prefixed field. The prefix width comes from the field type's length, and the prefix
 * gives the number of data bytes that follow.
 */
package com.pelviza.addp.data;

import java.io.ByteArrayOutputStream;

public class PacketFieldDynamic implements PacketField {
	
	private FieldDataType _tLength;
	private long _length;
	private byte[] _data;
	
	public PacketFieldDynamic() {}
	
	public FieldDataType getFieldDataType() {
		return _tLength;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	/**
	 * Writes the stored length, then the data; parse keeps the two equal, so a 3-byte password
	 * encodes as 0x03 followed by its 3 bytes.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		PacketOutputStream stream = new PacketOutputStream(bstream);
		try
		{
			stream.writeInt(_length, _tLength.getLength()); // _tLength should always be non-null when we are writing.
			stream.write(_data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bstream.toByteArray();
	}
	
	public PacketInputStream getDataAsStream() {
		return new PacketInputStream(_data);
	}
	
	public PacketInputStream toDataStream() {
		return new PacketInputStream(toByteArray());
	}

	public static PacketField parse(FieldDataType type, byte[] data) throws Exception
	{
		PacketInputStream stream = new PacketInputStream(data);
		
		return parse(type, stream);
	}
	public static PacketField parse(FieldDataType type, PacketInputStream stream) throws Exception
	{
		PacketFieldDynamic pf = new PacketFieldDynamic();
		pf._tLength = type;
		// With a one-byte prefix the value is 0 to 255, so at most 255 data bytes follow.
		pf._length = stream.readInt(type.getLength());
		pf._data = new byte[(int) pf._length];
		stream.read(pf._data);
		
		return pf;
	}
}
