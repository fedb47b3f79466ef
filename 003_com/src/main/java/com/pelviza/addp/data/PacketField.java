/*
 * Common view of a payload field: its value bytes and its encoded wire form.
 */
package com.pelviza.addp.data;

public interface PacketField {
	
	public byte[] getData();
	
	public PacketInputStream getDataAsStream();
	
	public byte[] toByteArray();
	
	public PacketInputStream toDataStream();
	
}
