/*
 * One block of a hex page as it is sent in a
 * DATA frame (address and data as hex strings).
 */
package legacy.smart.hhr.upfirmware.hex;

public class HexBlock {
	/** Flash address of the block, 8 hex digits, byte order as sent. */
	public String address;
	/** Block data as hex text. */
	public StringBuffer data = new StringBuffer();
	/** Number of the block in its page, from 1. */
	public int numBlock;
	/** True for the last block of the page. */
	public boolean last;
}
