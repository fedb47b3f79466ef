/*
 * A contiguous piece of firmware (start address
 * and hex text) that the upgrade sends block by block. getNextHexBlock walks the page; resetHexBlock
 * rewinds it.
 */
package legacy.smart.hhr.upfirmware.hex;

import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

public class HexPage {
	/** Default block size in bytes. */
	public static final int DEFAULT_BLOCK_SIZE = 256;

	private final long startAddress;
	private final String stringData;
	private final int blockSize;
	private int offset = 0;
	private int numBlock = 0;

	/**
	 * @param startAddress flash address of the first byte
	 * @param hex page data as hex text (white space is dropped)
	 * @param blockSize bytes per block
	 */
	public HexPage(long startAddress, String hex, int blockSize) {
		this.startAddress = startAddress;
		String s = StringUtils.deleteWhitespace(StringUtils.defaultString(hex)).toUpperCase();
		if (s.length() % 2 != 0 || !s.matches("[0-9A-F]*")) {
			throw new IllegalArgumentException("hex page at " + Long.toHexString(startAddress) + ": not an even run of hex digits");
		}
		this.stringData = s;
		this.blockSize = blockSize > 0 ? blockSize : DEFAULT_BLOCK_SIZE;
	}

	public String getStringData() {
		return stringData;
	}

	public long getStartAddress() {
		return startAddress;
	}

	/** Number of blocks of the page (at least one). */
	public int getNumBlock() {
		int bytes = stringData.length() / 2;
		return Math.max(1, (bytes + blockSize - 1) / blockSize);
	}

	public void resetHexBlock() {
		offset = 0;
		numBlock = 0;
	}

	/**
	 * Next block of data (the page's own text); the address is little endian as the DATA frame
	 * carries the length.
	 */
	public HexBlock getNextHexBlock(String data) {
		HexBlock b = new HexBlock();
		int end = Math.min(data.length(), offset + blockSize * 2);
		b.data.append(data, offset, end);
		String addr = StringUtils.leftPad(Long.toHexString(startAddress + offset / 2).toUpperCase(), 8, "0");
		b.address = SmartUtil.bigEndian(addr);
		b.numBlock = ++numBlock;
		offset = end;
		b.last = offset >= data.length();
		return b;
	}
}
