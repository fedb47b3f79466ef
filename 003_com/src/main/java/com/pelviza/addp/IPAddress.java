/*
 * Holds an IPv4 address as four raw bytes, parsed from dotted decimal text and printed back as
 * unsigned values.
 */
package com.pelviza.addp;

/**
 * Device IP Address implementation.
 */
public class IPAddress
{
	private byte[] _IP;
	
	/**
	 * Creates a IP Address from raw bytes.
	 * @param ip
	 */
	public IPAddress(byte[] ip)
	{
		// Keeps the given array itself, and toString reads indexes 0 to 3.
		_IP = ip;
	}
	
	/**
	 * Creates a IP Address
	 * from a in dot notation
	 * xxx.xxx.xxx.xxx format 
	 * example 01.02.03.04 or 192.168.01.01
	 * @param ip
	 */
	public IPAddress(String ip)
	{
		String[] parts = ip.split("\\.");
		
		_IP = new byte[4];
		
		for(int ii=0; ii<4; ++ii)
			_IP[ii] = (byte) Integer.parseInt(parts[ii], 10);
	}
	
	/**
	 * get ip address in raw bytes
	 * @return ip address
	 */
	public byte[] getBytes()
	{
		// Returns the stored array itself, so changing it changes this address.
		return _IP;
	}
	
	/**
	 * get ip address in dotted notation.
	 */
	@Override
	public String toString()
	{
		String ip = "";
		
		for(int ii=0; ii<3; ++ii)
			ip += Integer.toString(_IP[ii]&0xFF) + ".";
		
		ip += Integer.toString(_IP[3]&0xFF);
		
		return ip;
	}
}
