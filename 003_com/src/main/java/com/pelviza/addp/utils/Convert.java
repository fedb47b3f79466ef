/*
 * Formats bytes as upper-case hexadecimal strings with two digits per byte.
 */
package com.pelviza.addp.utils;

import java.math.BigInteger;

/**
 * Contains utility-related functions.
 */
public class Convert {

	/**
	 * Convert the given byte to a string in hexadecimal format.
	 * 
	 * @param b
	 *            Byte to convert.
	 * 
	 * @return String containing the hexadecimal representation of the given
	 *         byte.
	 */
	public static String toHex(byte b) {
		// Formatter adds 256 to a negative Byte for %X, so (byte) -1 gives FF rather than a signed
		// value.
		return String.format("%02X", b);
	}

	/**
	 * Convert the given byte array in hexadecimal format.
	 * 
	 * @param bytes
	 *            Byte array to convert.
	 * 
	 * @return String containing the hexadecimal representation of the given
	 *         byte array.
	 */
	public static String toHex(byte[] bytes) {
		// Signum 1 reads the array as unsigned, and a width of twice the length restores leading
		// zero bytes, e.g. {0x00, 0x0A} gives 000A.
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
}
