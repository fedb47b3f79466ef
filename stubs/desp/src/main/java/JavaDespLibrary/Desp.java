/*
 * Stand-in for the vendor's native wrapper JavaDespLibrary.Desp (OEM scan-engine protocol over a
 * serial port; no registry serves it). Only the members part 003_com calls. No native code: every
 * call answers as a device that does not respond (-1, no file written, empty result).
 */
package JavaDespLibrary;

import jssc.SerialPort;

/** Desp library entry points, as called by com.belnozo.model.device.DespHandler. */
public class Desp {
    /** Decoded label of the last "only decoded" image download. */
    public static String result = "";

    /** Answer of every call: the stand-in has no device. */
    public static final int NO_DEVICE = -1;

    public int DespGetProperty(int propertyId, SerialPort port) {
        return NO_DEVICE;
    }

    public int DespSetProperty(int propertyId, int value, SerialPort port) {
        return NO_DEVICE;
    }

    /** Real library: 1 when an image was written to filePath. */
    public int DespImageDownloadxAladdin(int trigger, int txMode, String filePath, SerialPort port) {
        result = "";
        return NO_DEVICE;
    }

    public int DespJSDownloadxAladdin(String filePath, String fileName, SerialPort port) {
        return NO_DEVICE;
    }

    public int DespJSUploadxAladdin(String filePath, String fileName, SerialPort port) {
        return NO_DEVICE;
    }
}
