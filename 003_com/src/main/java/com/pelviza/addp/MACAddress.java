/*
 * Holds a six-byte hardware address built from raw bytes or colon-separated hex text and printed
 * back through Convert.toHex with colons between bytes.
 */
package com.pelviza.addp;

import com.pelviza.addp.utils.Convert;

/**
 * Device mac address implementation
 */
public class MACAddress 
{
	private byte[] _mac;
	
	/**
	 * create address from raw bytes
	 * @param mac must have length of 6
	 */
	public MACAddress(byte[] mac)
	{
		// A length other than 6 is only printed; the array is kept as given.
		_mac = mac; 
		if(_mac.length!=6)
		{
			System.out.print("bad mac!");
		}
	}
	
	/**
	 * create address from hex encoded string with seperated by
	 * colons in the format commonly written on electronics
	 * example 00:11:22:33:44:55
	 * 
	 * @param mac in the format 00:11:22:33:44:55
	 */
	public MACAddress(String mac)
	{
		// Each part is parsed as base-16; "00:11:22:33:44:55" gives bytes 0x00 to 0x55.
		String[] parts = mac.split(":");
		
		if(parts.length != 6)
			System.out.print("bad mac!");
		
		_mac = new byte[6];
		
		// With fewer than six parts, indexing past the split result throws
		// ArrayIndexOutOfBoundsException.
		for(int ii=0; ii<6; ++ii)
			_mac[ii] = (byte) Integer.parseInt(parts[ii], 16);
	}
	
	/**
	 * get mac address as byte array
	 * @return mac address as a 6 byte array
	 */
	public byte[] getBytes()
	{
		return _mac;
	}
	
	/**
	 * get string as format of address
	 * @return mac address as a string
	 */
	@Override
	public String toString()
	{
		// Reads indexes 0 to 5, so the address needs at least six bytes.
		String mac = "";
		
		for(int ii=0; ii < 5; ++ii)
		{
			mac += Convert.toHex(_mac[ii]) + ":";
		}
		
		mac += Convert.toHex(_mac[5]);
		
		return mac;
	}
}
