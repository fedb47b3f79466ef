/*
 * Big-endian writer that adds writing a number in 1, 2 or 4 bytes.
 */
package com.pelviza.addp.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PacketOutputStream extends DataOutputStream {
	
	public PacketOutputStream(OutputStream os)
	{
		super(os);
	}
	
	public void writeInt(long value, int length) throws IOException
	{
		switch (length)
		{
		// Casting keeps only the low bytes: 300 written in one byte becomes 0x2C.
		case 1: writeByte((byte)value); break;
		case 2: writeShort((short) value); break;
		case 4: writeInt((int) value); break;
		default:
		{
			// Any other width is rejected.
			throw new IOException();
		}
		}
		
	}
}
