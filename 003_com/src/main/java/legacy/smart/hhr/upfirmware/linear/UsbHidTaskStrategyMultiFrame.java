/*
 * Sends one firmware packet over USB-HID, split into reports of packetSize bytes. The first report
 * carries the 16-digit header (marker, length, address) and the start of the data, middle reports
 * carry only data, and the last carries the rest plus the 0D terminator. Frames are not padded,
 * and the device is opened on first use.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.utilities.Log;

import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;

/**
 * 
 * This class defines the behaviour of the USB-HID driver when the device is set with packet size mode to multi frame.
 * 
 */
public class UsbHidTaskStrategyMultiFrame implements IUsbHidPacketSizeBehavior {

	/** Class name. */
	private static final String CLASS_NAME = UsbHidTaskStrategyMultiFrame.class.getSimpleName();

	/** The packet size. */
	private int packetSize = 0;

	/** The header length. */
	private final int headerLen = 16;

	/** The length for the carriage returns. */
	private final int carriageReturnLen = 2;

	/** The HidDevice. */
	private HidDevice hidDevice = null;

	/**
	 * Class constructor.
	 * 
	 * @param hidDevice The HidDevice.
	 * @param packetSize The packet size.
	 */
	public UsbHidTaskStrategyMultiFrame(HidDevice hidDevice, int packetSize) {
		// packetSize is the report size in bytes; it is doubled later to count hex digits.
		this.packetSize = packetSize;
		this.hidDevice = hidDevice;
	}

	@Override
	public void sendUsbHidPacket(String address, String data) {

		/* get out packet size in nibbles */
		int outPacketSize = (packetSize * 2);

		/* the number of packet fragments */
		double dFrameNum = (data.length() + headerLen + carriageReturnLen) / (double) outPacketSize;
		// The frame count covers data, header and terminator; packetSize 64 gives 128 digits per
		// frame, and 300 data digits give (300 + 16 + 2) / 128 = 2.48, rounded up to 3 frames.
		int numFrames = (int) Math.ceil(dFrameNum);

		/* composing the packet */
		int len = data.length() / 2;
		String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
		lenS = StringUtils.rightPad(lenS, 4, "0");

		// In that example the first frame has room for 128 - 16 = 112 data digits.
		int firstFrameSize = outPacketSize - headerLen;

		for (int i = 0; i < numFrames; i++) {

			/* composing frame */
			StringBuilder frame = new StringBuilder(outPacketSize);

			// Each later frame i starts at data digit firstFrameSize + outPacketSize * (i - 1); in
			// the example, frame 1 holds digits 112 to 240 and frame 2 holds 240 to 300.
			if (i == 0) { // first packet

				/* multi frame protocol - first packet */
				frame.append("456B");
				frame.append(lenS);
				frame.append(address);
				frame.append(data.substring(0, Math.min(firstFrameSize, data.length())));
				if (numFrames == 1) {
					frame.append("0D");
				}

			} else if (i == (numFrames - 1)) { // last packet

				/* multi frame protocol - last packet */
				frame.append(data.substring(Math.min(firstFrameSize + (outPacketSize * (i - 1)), data.length()), data.length()));
				// Only the last frame gets the terminator.
				frame.append("0D");

			} else { // intermediate packet

				/* multi frame protocol - intermediate packet */
				frame.append(data.substring(firstFrameSize + (outPacketSize * (i - 1)), firstFrameSize
						+ (outPacketSize * i)));

			}

			/* sending */

			if (hidDevice != null) {

				/* open hidDevice if it is not open yet */
				if (!hidDevice.isOpen()) {
					hidDevice.open();
				}

				// Each frame is written as soon as it is built, in order; with a null device every
				// frame logs an error and nothing is sent.
				byte[] message = SmartUtil.hexStringToByteArray(frame.toString());
				hidDevice.write(message, message.length, (byte) 0);

			} else {
				Log.error(CLASS_NAME, "sendUsbHidPacket error - hidDevice = null");
			}

		}
	}
}
