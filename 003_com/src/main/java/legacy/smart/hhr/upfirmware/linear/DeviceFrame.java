/*
 * Reads device replies through a Connection and passes on only well-formed frames, which start
 * with START and end with TERMINATOR or a zero byte; any other reply becomes an empty array.
 * Static helpers check the second byte for NEW_ECHO and take the two bytes after it as a PID.
 */
package legacy.smart.hhr.upfirmware.linear;

import legacy.smart.hhr.connection.Connection;

public class DeviceFrame {
	public static byte START = 0x4c;
	public static byte TERMINATOR = 0x0d;
	public static byte ECHO = 0x41;
	public static byte NEW_ECHO = 0x42;
	public static byte ETX = 0x03;
	public static byte ACK = 0x06;
	public static byte NAK = 0x15;

	public static byte WAIT_END = 0x24;
	public static byte WAIT_END_OK = 0x25;

	public static byte[] etxBytes = { START, ETX, TERMINATOR };
	public static byte[] ackBytes = { START, ACK, TERMINATOR };
	public static byte[] nakBytes = { START, NAK, TERMINATOR };

	private Connection connection;

	public DeviceFrame(Connection connection) {
		this.connection = connection;
	}

	public byte[] receive() throws Exception {
		byte[] b = connection.receive();
		if (isValidFrame(b))
			return b;
		else
			return new byte[0];
	}

	public static boolean isValidFrame(byte[] b) {
		// The length check runs first so that b[0] and b[b.length - 1] exist; {0x4c, 0x41, 0x0d}
		// passes, while {0x4c, 0x41} fails.
		if (b.length > 0 && b[0] == START
				&& (b[b.length - 1] == TERMINATOR || b[b.length - 1] == 0)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isNEW_ECHO(byte[] b) {
		// Needs at least two bytes.
		if (b[1] == NEW_ECHO) {
			return true;
		} else {
			return false;
		}
	}

	public static byte[] getPID(byte[] b) {
		if (isNEW_ECHO(b)) {
			// Needs at least four bytes; every reply other than NEW_ECHO gets null.
			byte[] pid = new byte[2];
			pid[0] = b[2];
			pid[1] = b[3];
			return pid;
		} else {
			return null;
		}
	}
}
