/*
 * Wraps the four-byte cookie carried in messages, copied out of a byte array at an offset or out
 * of a string's bytes.
 */
package com.pelviza.addp;

/**
 * specialized implementation of the 'magic cookie'
 * object used in messages.
 */
public class MagicCookie 
{
	/**
	 * A new cookie starts as a four-byte array, which Parse fills.
	 */
	private byte[] _cookie = new byte[4];
	
	public MagicCookie(){}
	
	public byte[] getBytes()
	{
		return _cookie;
	}
	
	public void setBytes(byte[] bytes)
	{
		// Replaces the array as given, with no length check.
		_cookie = bytes;
	}
	
	/**
	 * @param cookie must have bytes atleast 4 bytes long.
	 * @return MagicCookie object.
	 */
	public static MagicCookie Parse(String cookie) throws Exception
	{
		// Uses the string's bytes in the platform default charset, starting at offset 0.
		return Parse(cookie.getBytes(),0);
	}
	
	public static MagicCookie Parse(byte[] data, int offset) throws Exception
	{
		// At least four bytes must remain; length 10 with offset 7 leaves 3 and throws.
		if(data.length - offset < 4)
			throw new Exception("out of bounds.");
		
		MagicCookie cookie = new MagicCookie();
		
		cookie._cookie[0] = data[offset];
		cookie._cookie[1] = data[offset+1];
		cookie._cookie[2] = data[offset+2];
		cookie._cookie[3] = data[offset+3];
		
		return cookie;
	}
	
	@Override
	public String toString()
	{
		// Decodes the bytes with the platform default charset.
		return new String(getBytes());
	}
}
