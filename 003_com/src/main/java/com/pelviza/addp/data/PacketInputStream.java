/*
 * Big-endian reader over a byte array that adds unsigned reads of 1, 2 or 4 bytes.
 */
package com.pelviza.addp.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PacketInputStream extends DataInputStream {

	public PacketInputStream(byte[] data)
	{
		super(new ByteArrayInputStream(data));
	}
	
	public long readInt(int length) throws IOException
	{
		switch (length)
		{
		// Masking makes the values unsigned: byte 0xFF gives 255, and short 0xFFFF gives 65535.
		case 1: return read() & 0xFF;
		case 2: return readShort() & 0xFFFF;
		case 4: return readInt() & 0xFFFFFFFFL;
		default:
			throw new IOException("Could not parse data.");
		}
	}
	
	public long readNumber() throws IOException
	{
		// Treats all remaining bytes as one number, so it only succeeds when exactly 1, 2 or 4
		// bytes remain; the two bytes 0x01 0x02 give 258.
		return readInt(available());
	}
}
