/*
 * Carries commands to USB-OEM devices over a single HID device handle. Each send or send-receive
 * closes any open handle, opens it afresh, writes the command with report ID 0, optionally
 * collects the reply with readFrames, and closes the handle in a finally block. All of this runs
 * under one lock, so exchanges on this object never overlap. readFrames reads 64-byte reports
 * until three empty or failed reads in a row and returns either the joined raw reports or only the
 * payloads decoded by OEMFrame. Exchange failures are logged and give null; receive, open and
 * close leave the handle open or closed as asked.
 */
package com.belnozo.service.io;

import com.belnozo.model.oem.OEMData;
import com.belnozo.model.oem.OEMFrame;
import com.belnozo.utilities.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.hid4java.HidDevice;

/**
 * It is used to manage the communication for USB-OEM devices.
 */
public class OemIOService implements IOService {

    private static final String CLASS_NAME = OemIOService.class.getSimpleName();
    private HidDevice hidDevice;
    /**
     * Serializes all use of the handle; because the monitor is reentrant, sendReceiveRawAsString
     * can call sendReceiveRaw while already holding it.
     */
    private Object lockObject = new Object();

    public OemIOService(HidDevice _hidDevice) {
        this.hidDevice = _hidDevice;
    }

    @Override
    public void send(byte[] commandBytes) {
        synchronized (lockObject) {
            // Closing first makes each exchange start from a fresh open, whatever state receive or
            // open left the handle in.
            if (hidDevice.isOpen()) {
                hidDevice.close();
            }
            try {
                if (hidDevice.open()) {
                    Log.info(CLASS_NAME, "open hid: ok");
                    try {
                        // The last argument is report ID 0; the finally block closes the handle
                        // even if the write throws, and the outer catch logs the exception instead
                        // of rethrowing it.
                        hidDevice.write(commandBytes, commandBytes.length, (byte) 0);
                    } finally {
                        hidDevice.close();
                        Log.info(CLASS_NAME, "close hid: ok");
                    }
                } else {
                    Log.info(CLASS_NAME, "open: err = " + hidDevice.getLastErrorMessage());
                }
            } catch (Exception x) {
                Log.info(CLASS_NAME, "hidDeviceAttached exception: " + x.getMessage());
                if (hidDevice.isOpen()) {
                    hidDevice.close();
                }
            }
        }
    }

    @Override
    public byte[] sendReceive(byte[] commandBytes) {
        synchronized (lockObject) {
            // Each read inside readFrames waits up to 500 ms and reading stops only after three
            // empty reads in a row, so after the last report the loop can spend about 1.65 s
            // (three reads plus three 50 ms pauses) before returning.
            final short readTimeout = 500;

            if (hidDevice.isOpen()) {
                hidDevice.close();
            }
            try {
                if (hidDevice.open()) {
                    Log.info(CLASS_NAME, "open hid: ok");
                    try {
                        hidDevice.write(commandBytes, commandBytes.length, (byte) 0);
                        // The reply is fully read before the finally block closes the handle,
                        // because the return value is computed first.
                        return readFrames(readTimeout);
                    } finally {
                        hidDevice.close();
                        Log.info(CLASS_NAME, "close hid: ok");
                    }
                } else {
                    Log.info(CLASS_NAME, "open: err = " + hidDevice.getLastErrorMessage());
                }
            } catch (Exception x) {
                Log.info(CLASS_NAME, "hidDeviceAttached exception: " + x.getMessage());
                if (hidDevice.isOpen()) {
                    hidDevice.close();
                }
            }
        }

        // Reached when the open fails or an exception was logged.
        return null;
    }

    @Override
    public byte[] sendReceiveRaw(byte[] commandBytes) {
        synchronized (lockObject) {
            final short readTimeout = 500;

            if (hidDevice.isOpen()) {
                hidDevice.close();
            }
            try {
                if (hidDevice.open()) {
                    Log.info(CLASS_NAME, "open hid: ok");
                    try {
                        hidDevice.write(commandBytes, commandBytes.length, (byte) 0);
                        // Passing true keeps the reports as they were read, headers included,
                        // instead of decoding them with OEMFrame.
                        return readFrames(readTimeout, true);
                    } finally {
                        hidDevice.close();
                        Log.info(CLASS_NAME, "close hid: ok");
                    }
                } else {
                    Log.info(CLASS_NAME, "open: err = " + hidDevice.getLastErrorMessage());
                }
            } catch (Exception x) {
                Log.info(CLASS_NAME, "hidDeviceAttached exception: " + x.getMessage());
                if (hidDevice.isOpen()) {
                    hidDevice.close();
                }
            }
        }

        return null;
    }

    @Override
    public void sendDaisyChain(byte[] daisyChainCommandBytes) {
        synchronized (lockObject) {
            if (hidDevice.isOpen()) {
                hidDevice.close();
            }
            try {
                if (hidDevice.open()) {
                    Log.info(CLASS_NAME, "open hid: ok");
                    try {
                        hidDevice.write(daisyChainCommandBytes, daisyChainCommandBytes.length, (byte) 0);
                        // Keeps the handle open for 100 ms after the write before the finally
                        // block closes it.
                        Thread.sleep(100);
                    } finally {
                        hidDevice.close();
                        Log.info(CLASS_NAME, "close hid: ok");
                    }
                } else {
                    Log.info(CLASS_NAME, "open: err = " + hidDevice.getLastErrorMessage());
                }
            } catch (Exception x) {
                Log.info(CLASS_NAME, "hidDeviceAttached exception: " + x.getMessage());
                if (hidDevice.isOpen()) {
                    hidDevice.close();
                }
            }
        }
    }

    @Override
    public byte[] sendReceiveDaisyChain(byte[] daisyChainCommandBytes) {
        synchronized (lockObject) {
            final short readTimeout = 500;

            if (hidDevice.isOpen()) {
                hidDevice.close();
            }
            try {
                if (hidDevice.open()) {
                    Log.info(CLASS_NAME, "open hid: ok");
                    try {
                        hidDevice.write(daisyChainCommandBytes, daisyChainCommandBytes.length, (byte) 0);
                        // Pauses 100 ms after the write before the first read; the rest matches
                        // sendReceive.
                        Thread.sleep(100);
                        return readFrames(readTimeout);
                    } finally {
                        hidDevice.close();
                        Log.info(CLASS_NAME, "close hid: ok");
                    }
                } else {
                    Log.info(CLASS_NAME, "open: err = " + hidDevice.getLastErrorMessage());
                }
            } catch (Exception x) {
                Log.info(CLASS_NAME, "hidDeviceAttached exception: " + x.getMessage());
                if (hidDevice.isOpen()) {
                    hidDevice.close();
                }
            }
        }
        return null;
    }

    @Override
    public byte[] sendReceiveDaisyChainRaw(byte[] daisyChainCommandBytes) {
        synchronized (lockObject) {
            final short readTimeout = 500;

            if (hidDevice.isOpen()) {
                hidDevice.close();
            }
            try {
                if (hidDevice.open()) {
                    Log.info(CLASS_NAME, "open hid: ok");
                    try {
                        hidDevice.write(daisyChainCommandBytes, daisyChainCommandBytes.length, (byte) 0);
                        Thread.sleep(100);
                        return readFrames(readTimeout, true);
                    } finally {
                        hidDevice.close();
                        Log.info(CLASS_NAME, "close hid: ok");
                    }
                } else {
                    Log.info(CLASS_NAME, "open: err = " + hidDevice.getLastErrorMessage());
                }
            } catch (Exception x) {
                Log.info(CLASS_NAME, "hidDeviceAttached exception: " + x.getMessage());
                if (hidDevice.isOpen()) {
                    hidDevice.close();
                }
            }
        }
        return null;
    }

    @Override
    public String sendReceiveDaisyChainRawAsString(byte[] daisyChainCommandBytes) {
        // Not synchronized itself, but the call it makes takes the lock; ISO-8859-1 keeps one
        // character per byte, with the same value.
        byte[] receivedBytes = sendReceiveDaisyChainRaw(daisyChainCommandBytes);

        if (receivedBytes == null) {
            return null;
        }

        return new String(receivedBytes, StandardCharsets.ISO_8859_1);
    }

    @Override
    public String sendReceiveRawAsString(byte[] commandBytes) {
        synchronized (lockObject) {
            String receivedString = null;
            byte[] receivedBytes = sendReceiveRaw(commandBytes);
            if (receivedBytes != null && receivedBytes.length > 0) {
                receivedString = "";
                for (byte b : receivedBytes) {
                    // Masking keeps one character per byte, with the same value, as ISO-8859-1
                    // does; an empty or failed reply gives null.
                    receivedString += (char) (b & 0xFF);
                }
            }

            return receivedString;
        }
    }

    @Override
    public byte[] receive() {
        synchronized (lockObject) {
            if (hidDevice == null) {
                Log.info(CLASS_NAME, "Null hid object for OEM device");
                return null;
            }
            // Unlike the exchange methods, this opens the handle only if needed and leaves it open
            // afterwards.
            if (!hidDevice.isOpen())
                hidDevice.open();

            // A report of one byte or less, or any null element in the boxed array, makes the
            // method return null.
            Byte[] boxedArray = hidDevice.read();

            if (boxedArray == null || boxedArray.length <= 1) {
                return null;
            } else {
                byte[] result = new byte[boxedArray.length];

                for (int i = 0; i < boxedArray.length; i++) {
                    if (boxedArray[i] == null) {
                        Log.info(CLASS_NAME, "Null byte at index " + i);
                        return null;
                    }
                    result[i] = boxedArray[i];
                }
                // Trailing zero bytes are dropped, so [0x02, 0x41, 0x00, 0x00] becomes [0x02,
                // 0x41], and a report made only of zeros becomes an empty array.
                result = trimTrailingZeros(result);
                return result;
            }
        }

    }

    @Override
    public void open() {
        synchronized (lockObject) {
            // With no device held, open and close only log and return.
            if (hidDevice == null) {
                Log.info(CLASS_NAME, "Null hid object for OEM device");
                return;
            }

            if (!hidDevice.isOpen())
                hidDevice.open();
        }
    }

    @Override
    public void close() {
        synchronized (lockObject) {
            if (hidDevice == null) {
                Log.info(CLASS_NAME, "Null hid object for OEM device");
                return;
            }

            if (hidDevice.isOpen())
                hidDevice.close();
        }

    }

    private byte[] readFrames(short readTimeout) throws Exception {
        return readFrames(readTimeout, false);
    }

    private byte[] readFrames(short readTimeout, boolean returnRawData) throws Exception {
        // One 64-byte buffer is reused for every report; in raw mode only the val bytes actually
        // read are appended.
        byte[] frame = new byte[OEMData.PACKET_LENGTH];
        byte[] fullData = new byte[0];
        byte[] fullRawData = new byte[0];

        int val = 1;
        int consecutiveFailures = 0;
        final int maxConsecutiveFailures = 3; // Allow a few retries for potential temporary issues

        while (true) {
            val = hidDevice.read(frame, readTimeout);

            if (val > 0) {
                // Successful read - reset failure counter
                consecutiveFailures = 0;

                // Raw mode keeps the whole frames; otherwise only the frame payloads are collected
                if (returnRawData) {
                    fullRawData = addBytes(fullRawData, Arrays.copyOf(frame, val));
                } else {
                    // In decoded mode the whole buffer is handed to OEMFrame.fromBytes, and a
                    // report it returns null for is skipped without ending the loop.
                    OEMFrame oemFrame = OEMFrame.fromBytes(frame);
                    if (oemFrame != null)
                        fullData = addBytes(fullData, oemFrame.getData());
                }
            } else {
                // val <= 0 means either no more data or an error
                consecutiveFailures++;

                // Negative values indicate HID errors, zero means no data available
                if (consecutiveFailures >= maxConsecutiveFailures) {
                    // Only the last failing value picks the log message; reads returning 0, -1, 0
                    // are logged as no more data.
                    if (val == 0) {
                        Log.info(CLASS_NAME, "No more data available after " + maxConsecutiveFailures + " consecutive zero reads");
                    } else {
                        Log.info(CLASS_NAME, "HID read error after " + maxConsecutiveFailures + " consecutive errors: " + val);
                    }
                    break;
                }
            }

            // Small delay between read attempts
            Thread.sleep(50);
        }

        // Returns an empty array, not null, when no report arrived; exceptions from read or sleep
        // go to the calling method's catch.
        return returnRawData ? fullRawData : fullData;
    }

    /**
     * Concatenates into a new array, so lengths 3 and 2 give 5 with arrTwo starting at index 3;
     * every append copies everything gathered so far.
     */
    private byte[] addBytes(byte[] arrOne, byte[] arrTwo) {
        byte[] combined = new byte[arrOne.length + arrTwo.length];

        for (int idx = 0; idx < combined.length; idx++)
            combined[idx] = (idx < arrOne.length) ? arrOne[idx] : arrTwo[idx - arrOne.length];

        return combined;
    }

    @Override
    public String getConnectionString() {
        // The HID path serves as the connection string, while getPortName has no value to give and
        // returns an empty string.
        return hidDevice.getPath();
    }

    @Override
    public String getPortName() {
        return "";
    }

    /**
     * Scans back from the end while bytes are zero, reaching length 0 for an empty array or one
     * made only of zeros.
     */
    private byte[] trimTrailingZeros(byte[] data) {
        int newLength = data.length;
        while (newLength > 0 && data[newLength - 1] == 0) {
            newLength--;
        }
        return Arrays.copyOf(data, newLength);
    }
}
