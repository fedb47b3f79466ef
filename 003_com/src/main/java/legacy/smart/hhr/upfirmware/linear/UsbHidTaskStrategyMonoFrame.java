/*
 * Sends one firmware packet over USB-HID as a single fixed-size report. The report holds a marker,
 * the data byte length, the address, the hex data and a 0D terminator, zero-padded to 2057 bytes.
 * Address and data arrive as hex strings and become bytes only just before the write, and the
 * device is opened on first use.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.utilities.Log;

import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;

/**
 * 
 * This class defines the behaviour of the USB-HID driver when the device is set with packet size mode to mono frame.
 * 
 */
public class UsbHidTaskStrategyMonoFrame implements IUsbHidPacketSizeBehavior {

	/** Class name. */
	private static final String CLASS_NAME = UsbHidTaskStrategyMonoFrame.class.getSimpleName();

	/** The HidDevice. */
	private HidDevice hidDevice = null;

	/**
	 * Class constructor.
	 * 
	 * @param hidDevice The HidDevice.
	 */
	public UsbHidTaskStrategyMonoFrame(HidDevice hidDevice) {
		this.hidDevice = hidDevice;
	}

	@Override
	public void sendUsbHidPacket(String address, String data) {

		/* composing the packet */
		int len = data.length() / 2;
		// The length is data.length() / 2 bytes, written in hex, passed through
		// SmartUtil.bigEndian and right-padded with zeros to four digits.
		String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
		lenS = StringUtils.rightPad(lenS, 4, "0");

		/* mono frame protocol */
		StringBuilder frame = new StringBuilder(2057);
		frame.append("456B");
		frame.append(lenS);
		frame.append(address);
		frame.append(data);
		frame.append("0D");

		/* if hidDevice is valid */
		if (hidDevice != null) {

			/* open hidDevice if it is not open yet */
			if (!hidDevice.isOpen()) {
				hidDevice.open();
			}

			/* pad the frame to 2057 bytes and send it */
			String frameString = frame.toString();
			// frame is not changed inside the loop, so exactly 2057 minus its byte count pairs of
			// 00 are appended. An 8-digit address with 2 data bytes gives 11 bytes, padded with
			// 2046 zero bytes; a frame already at 2057 bytes or more is sent unchanged.
			if ((frame.toString().length() / 2) < 2057) {
				for (int i = 0; i < (2057 - (frame.toString().length() / 2)); i++) {
					frameString += "00";
				}
			}

			byte[] message = SmartUtil.hexStringToByteArray(frameString);
			hidDevice.write(message, message.length, (byte) 0);

		} else {
			// With no device the packet is dropped and only logged.
			Log.error(CLASS_NAME, "[sendUsbHidPacket] ERROR: hidDevice = null");
		}
	}
}
