/*
 * An opcode record from a reply payload: one opcode byte, one length byte, then the data. parse
 * consumes one record from a shared stream, so Payload can call it repeatedly until the stream is
 * empty.
 */
package com.pelviza.addp.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PacketFieldExtended implements PacketField {

	private PayloadOpCode _opcode;
	private long _length; 
	private byte[] _data;
	
	public PacketFieldExtended() { }
	
	public PayloadOpCode getOpcode() {
		return _opcode;
	}

	public long getLength() {
		return _length;
	}

	public byte[] getData() {
		return _data;
	}
	
	public PacketInputStream getDataAsStream() {
		return new PacketInputStream(_data);
	}
	
	public byte[] toByteArray() {
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		PacketOutputStream stream = new PacketOutputStream(bstream);
		try
		{
			// Opcode and length are both written as single bytes, so only their low byte is kept.
			stream.writeInt(_opcode.intValue(), 1);
			stream.writeInt(_length, 1);
			stream.write(_data);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bstream.toByteArray();
	}
	
	public PacketInputStream toDataStream() {
		return new PacketInputStream(toByteArray());
	}
	
	public static PacketField parse(PacketInputStream stream) throws IOException
	{
		PacketFieldExtended pf = new PacketFieldExtended();
		long opcode = stream.readInt(1);
		pf._opcode = PayloadOpCode.parse((int) opcode);
		
		// An unknown opcode still has its declared length read and that many bytes skipped, which
		// keeps the stream aligned on the next record; null tells the caller to store nothing.
		if (pf._opcode == null)
		{
			System.out.println("Unknown Field OP Code Type: " + opcode);
			stream.read(new byte[(int) stream.readInt(1)]);
			return null;
		}
		
		pf._length = stream.readInt(1);
		// An opcode with a fixed length overrides the length byte. The wire length is consumed
		// either way, and the fixed size decides how many data bytes are read.
		if (pf._opcode.length() != -1) pf._length = pf._opcode.length();
		
		pf._data = new byte[(int) pf._length];
		
		stream.read(pf._data);
		
		if (pf._opcode == PayloadOpCode.ADDP_MAC)
		{
			byte abyte = pf._data[0];
		}
		return pf;
	};
	
}
