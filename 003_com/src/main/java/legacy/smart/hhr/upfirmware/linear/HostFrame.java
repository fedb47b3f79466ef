/*
 * Builds host-to-device command frames and sends them over a Connection. Each frame is START, a
 * command byte, an optional payload, then TERMINATOR. Fixed commands are prebuilt static arrays.
 * The speed and join frames are static templates whose payload bytes are overwritten in place
 * before each send, so the values written stay in the template after the call.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.SmartUtil;

public class HostFrame {
	private static final String CLASS_NAME = HostFrame.class.getSimpleName();
	public static byte START = 0x45;
	public static byte TERMINATOR = 0x0d;
	public static byte ECHO = 0x69;
	public static byte SPEED = 0x6A;
	public static byte DATA = 0x6B;
	public static byte JOIN = 0x6D;
	public static byte END = 0x6C;
	public static byte SUBSYS1_BEGIN = (byte) 0x80;
	public static byte SUBSYS1_END = (byte) 0x81;
	public static byte START_APP = 0x70;
	public static byte START_APP_AND_DELETE = 0x71;

	public static byte _9600 = 0x67;
	public static byte _19200 = 0x33;
	public static byte _38400 = 0x19;
	public static byte _115200 = 0x08;

	public static byte[] RESET_B = { 0x23, 0x2b, 0x50, 0x52, 0x4f, 0x47, 0x0d };
	public static byte[] ECHO_B = { START, ECHO, TERMINATOR };
	public static byte[] END_B = { START, END, TERMINATOR };
	public static byte[] SUBSYS1_BEGIN_B = { START, SUBSYS1_BEGIN, TERMINATOR };
	public static byte[] SUBSYS1_END_B = { START, SUBSYS1_END, TERMINATOR };
	public static byte[] START_APP_B = { START, START_APP, TERMINATOR };
	public static byte[] START_APP_AND_DELETE_B = { START, START_APP_AND_DELETE, TERMINATOR };

	public static byte[] SPEED_B = { START, SPEED, _9600, TERMINATOR };
	public static byte[] JOIN_B = { START, JOIN, 0x0, 0x0, TERMINATOR };
	public static byte[] JOIN_BLOCK = { 0x45, 0x6f, 0x00, (byte) 0x0d };
	public static byte[] VERSION = { 0x45, 0x72, 0x00, (byte) 0x0d };
	public byte[] VERSION1_2 = { (byte) 0x45, (byte) 0x72, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0d };
	public static byte[] INSTALLING = { 0x45, 0x27, 0x00, (byte) 0x0d };

	/**
	 * toString returns only the label, so a Speed shown from speedList reads as "19200" and so on.
	 */
	public static class Speed {
		@Override
		public String toString() {
			return speedS;
		}

		byte speedB;
		String speedS;
	}

	static List speedList = new ArrayList();
	static Speed s9600 = new Speed();
	static Speed s115200;
	static {
		s9600.speedB = _9600;
		s9600.speedS = "9600";

		Speed s = new Speed();
		s.speedB = _19200;
		s.speedS = "19200";
		speedList.add(s);

		s = new Speed();
		s.speedB = _38400;
		s.speedS = "38400";
		speedList.add(s);

		s = new Speed();
		s.speedB = _115200;
		s.speedS = "115200";
		speedList.add(s);

		// s is the last entry added, so s115200 refers to the 115200 element inside speedList,
		// while s9600 stays out of the list.
		s115200 = s;
	}

	Connection connection;

	public HostFrame(Connection connection) {
		this.connection = connection;
	}

	public void sendSetSpeed(byte speed) throws Exception {
		// Index 2 sits between SPEED and TERMINATOR and is meant to hold one of the speed code
		// bytes above, for example _115200.
		SPEED_B[2] = speed;
		connection.sendBytes(SPEED_B);
	}

	public void sendJoin(String pid) throws Exception {
		// The pid must have at least four hex digits once any "0x" prefix is removed, and digits
		// past the fourth are ignored. For example, "0x12AB" becomes "12AB", so JOIN_B[2] = 0x12
		// and JOIN_B[3] = 0xAB (171 cast to byte). Non-hex text throws NumberFormatException, and
		// a shorter string throws StringIndexOutOfBoundsException.
		if (pid.startsWith("0x")) {
			pid = pid.substring(2);
		}
		String b = pid.substring(0, 2);
		JOIN_B[2] = (byte) Integer.parseInt(b, 16);
		b = pid.substring(2, 4);
		JOIN_B[3] = (byte) Integer.parseInt(b, 16);
		Log.debug(CLASS_NAME, "[sendJoin] " + SmartUtil.bytesToHex(JOIN_B));
		connection.sendBytes(JOIN_B);
	}

	public void send(byte[] b) throws Exception {
		connection.sendBytes(b);
	}
}
