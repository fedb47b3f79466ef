/*
 * Parses the bytes of one HID frame into a length, three status bytes, a continuation flag and a
 * data payload. fromBytes is the only way to get an instance: it checks the header and then fills
 * the fields that the getters return directly.
 */
package com.belnozo.model.oem;

import com.belnozo.utilities.Log;

/**
   Frame data class used to decode information received by a firmware upgrade procedure.<br>

<pre>
   In the USB HID communication channel used as a physical interface during a
   firmware upgrade procedure, the data between the application on a PC and a HID
   device is sent and received in frames. 
   
   This is the OEM frame layout:

   byte 0      → Length: represents how many bytes are in this frame
   bytes 1..3  → Status: three bytes describing the HID device status
   byte 4      → Continuation: non-zero while more frames follow
   bytes 5..   → Data
</pre>
 */

public class OEMFrame {

    private static final String CLASS_NAME = OEMFrame.class.getSimpleName();

    private byte length;
    private byte[] status = new byte[3];
    private byte continuation;
    private byte[] data;

    private byte[] rawData;
    private boolean isContinue = false;

    private OEMFrame() { }

    /**
     * Create an OEMFrame from raw bytes received from the HID device.
     * @param frame raw frame bytes
     * @return parsed OEMFrame or null if invalid
     */
    public static OEMFrame fromBytes(byte[] frame) {
        // Null or too-short input returns null instead of a frame, so callers must check for null.
        if (frame == null || frame.length < 5) {
            Log.info(CLASS_NAME, "Invalid OEM frame: must be at least 5 bytes");
            return null;
        }
        byte length = frame[0];
        // Java bytes are signed, so a length byte of 0x80 or more reads as negative and is
        // rejected as well. Example: 0x80 reads as -128, which is below 5.
        if (length < 5) {
            Log.info(CLASS_NAME, "Invalid OEM frame: must be at least 5 bytes");
            return null;
        }
        OEMFrame oem = new OEMFrame();
        // Holds the caller's array itself, so later changes to that array show through getRawData.
        oem.rawData = frame;
        oem.length = length;
        System.arraycopy(frame, 1, oem.status, 0, 3);
        oem.continuation = frame[4];
        oem.isContinue = oem.continuation != 0; // compute isContinue from continuation byte
        // extract data after the 5-byte header
        if (frame.length > 5) {
            // The payload runs to the end of the array and is not limited by the length byte.
            // Example: a 64-byte array gives 59 data bytes whatever its length byte says.
            oem.data = new byte[frame.length - 5];
            System.arraycopy(frame, 5, oem.data, 0, oem.data.length);
        } else {
            // An empty array rather than null, so getData never returns null for a parsed frame.
            oem.data = new byte[0];
        }
        return oem;
    }

    /**
     * @return the length of frame
     */
    public byte getLength() {
        return length;
    }

    /**
     * @return the status of device from the frame
     */
    public byte[] getStatus() {
        // Returns the internal array, so a caller's writes change this frame's status.
        return status;
    }

    /**
     * If isContinue==false the frame is the last of data updating.<br>
     * @return the continuation byte of the frame
     */
    public byte getContinuation() {
        return continuation;
    }

    /**
     * @return the data from frame
     */
    public byte[] getData() {
        return data;
    }

    /** @return the raw byte array of frame. */
    public byte[] getRawData() { return rawData; }
    
    /**
     * @return true if the continuation byte of the frame is non-zero.
     */
    public boolean isContinue() {
        return isContinue;
    }
    
}
