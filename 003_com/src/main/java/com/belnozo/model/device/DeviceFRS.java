/*
 * Talks to a scanner over the inherited connection. Each command is wrapped in a framed message:
 * an extended write header, a four-byte length, the command bytes and a check digit. Replies may
 * arrive in pieces and are unframed from the accumulated bytes. Every send and receive path holds
 * one shared lock, builds the frame with createFullMessageFromCmd and hands it to the parent's
 * transport. It then feeds the accumulated bytes to extractDataFromFullResponse until it gets a
 * complete payload, a busy or reset prefix, or a timeout. Higher-level methods send
 * identification, reset, image capture and configuration commands through these paths, mirroring
 * configuration tags into the browser page on read and on write.
 */
package com.belnozo.model.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.Model;
import com.belnozo.model.data.dto.ReadWriteResult;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DeviceFRS extends DeviceMuseo {

    private static final String CLASS_NAME = DeviceFRS.class.getSimpleName();

    /**
     * Monitor shared by every framed exchange, sendBytes and receive, so the bytes of one exchange
     * are never interleaved with another's on the connection. Java monitors are reentrant, so the
     * SYN resend, which calls sendReceive again while holding it, does not block itself.
     */
    private Object lock = new Object();

    // Data Transfer and Header Bytes
    public static final byte HEADER_WRITE = 0x01;
    /**
     * Write frames built by this class always use this extended form with a four-byte length.
     */
    public static final byte EXTENDED_HEADER_WRITE = (byte) 0x81;
    /**
     * Reply frame whose length field is a single unsigned byte, parsed in
     * extractDataFromFullResponse.
     */
    public static final byte HEADER_READ = 0x02;
    /**
     * Reply frame whose length field is four bytes, read as an unsigned value.
     */
    public static final byte EXTENDED_HEADER_READ = (byte) 0x82;

    // ServicePort
    public static final byte[] DEACTIVATE_SERVICEPORT = {(byte) 0x00, (byte) 0x09, (byte) 0x02};
    public static final byte[] ACCESS_CONFIGURATION_MARKER = {(byte) 0x00, (byte) 0x08};

    // Configuration Transfer
    public static final byte[] WRITE_CONFIGURATION_ITEM = {(byte) 0x00, (byte) 0x10};
    public static final byte[] READ_CONFIGURATION_ITEM = {(byte) 0x00, (byte) 0x11};
    public static final byte[] COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION = {(byte) 0x00, (byte) 0x12};

    //Miscellaneous
    public static final byte[] DISABLE_SCANNING = {(byte) 0x00, (byte) 0x14, (byte) 0x00};
    public static final byte[] ENABLE_SCANNING = {(byte) 0x00, (byte) 0x14, (byte) 0x01};
    public static final byte[] RESET_SCANNER = {(byte) 0x00, (byte) 0x1A};
    public static final byte[] GET_EVENT_LOG_ENTRY_N = {(byte) 0x00, (byte) 0x2C};

    //Read Commands
    public static final byte[] READ_VERSION = {(byte) 0x01, (byte) 0x1B};
    public static final byte[] READ_IDENTIFICATION = {(byte) 0x01, (byte) 0x1C};
    public static final byte[] GET_NUMBER_OF_STATISTICS_ENHANCED = {(byte) 0x01, (byte) 0x31, (byte) 0x00};
    public static final byte[] READ_STATISTIC_ENHANCED = {(byte) 0x01, (byte) 0x31, (byte) 0x01};
    public static final byte[] READ_MEMORY = {(byte) 0x01, (byte) 0x32};
    public static final byte[] CONFIGURATION_READ = {(byte) 0x01, (byte) 0x46};

    public static final byte[] GET_EVENT_LOG_ENTRY_N_ENHANCED = {(byte) 0x02, (byte) 0x2C};
    public static final byte[] READ_SERIAL = {(byte) 0x02, (byte) 0x40, (byte) 0x02};
    public static final byte[] READ_MODEL = {(byte) 0x02, (byte) 0x40, (byte) 0x04};
    public static final byte[] READ_BOARD_SERIAL = {(byte) 0x02, (byte) 0x40, (byte) 0x06};
    public static final byte[] READ_SCANNER_HWID = {(byte) 0x02, (byte) 0x40, (byte) 0x08};
    public static final byte[] READ_SUCCESSIVE_CONFIGURATION_GROUPS = {(byte) 0x02, (byte) 0x46};
    public static final byte[] IMAGE_CAPTURE = {(byte) 0x02, (byte) 0x91};

    //Firmware Update Transfer
    public static final byte[] WRITE_SINGLE_RECORD = {(byte) 0x06, (byte) 0x00, (byte) 0x00};
    public static final byte[] WRITE_RECORD_BUFFERED = {(byte) 0x06, (byte) 0x00, (byte) 0x01};
    public static final byte[] NEXT_LINE = {(byte) 0x0D, (byte) 0x0A};

    // Update Board
    public static final byte[] SUBMIT_TRANSFER_UPDATER = {(byte) 0x06, (byte) 0x00, (byte) 0x02};
    public static final byte[] SOFTWARE_UPDATE_START = {(byte) 0x06, (byte) 0x10, (byte) 0x00};
    public static final byte[] SOFTWARE_UPDATE_SEND_DATA = {(byte) 0x06, (byte) 0x10, (byte) 0x01};
    public static final byte[] SOFTWARE_UPDATE_STATUS = {(byte) 0x06, (byte) 0x10, (byte) 0x02};
    // Reclaim Command
    public static final byte[] RECLAIM_INTERNALDRIVE = {(byte) 0x15, (byte) 0x01, (byte) 0x00};

    /**
     * Single control bytes compared against the first byte of a reply; the one-element array
     * copies below are compared against whole unframed replies.
     */
    public static final byte ACKByte = 0x06;
    public static final byte BELByte = 0x07;
    public static final byte DC3Byte = 0x13;
    public static final byte DC4Byte = 0x14;
    public static final byte NAKByte = 0x15;
    public static final byte SYNByte = 0x16;
    public static final byte CANByte = 0x18;

    public static final int LIMIT_BUFFER = 200000;

    // ACK byte and copies for output messages
    public static final byte[] ACK = {0x06};
    public static final byte[] BEL = {0x07};
    public static final byte[] DC3 = {0x13};
    public static final byte[] DC4 = {0x14};
    public static final byte[] NAK = {0x15};
    public static final byte[] SYN = {0x16};
    public static final byte[] CAN = {0x18};

    /**
     * Bytes that can precede a reply frame. extractDataFromFullResponse strips one of them and
     * reports it as the header; the send paths treat DC3 as busy and SYN as a reason to resend.
     */
    public static final HashSet<Byte> doubleReadHeaders = new HashSet<>(Arrays.asList(SYNByte, DC3Byte, DC4Byte));

    // Configuration items
    public static final byte[] CI_CONFIGURATION_FILE_ID = {(byte) 0x00, (byte) 0x60};
    public static final byte[] CA_LABEL_EDIT_SCRIPT = {(byte) 0x7F, (byte) 0xF8};
    public static final String CI_INTERFACE_TYPE = "0001";
    public static final String[] restrictedCommands = {"0270", "00010099", "024001", "024003", "024005", "024007",
            "024009", "00107FFB46", "0001", "1543"};

    /**
     * Compares the whole reply by value, so only single-byte replies get a name. The null test can
     * come last because Arrays.equals with null is false; every longer or other reply is "Unknown
     * Response".
     */
    public static String getResponseTypeName(byte[] response) {
        if (Arrays.equals(response, ACK)) {
            return "ACK";
        }
        else if (Arrays.equals(response, NAK)) {
            return "NAK";
        }
        else if (Arrays.equals(response, BEL)) {
            return "BEL";
        }
        else if (Arrays.equals(response, CAN)) {
            return "CAN";
        }
        else if (response == null) {
            return "NULL";
        }
        else {
            return "Unknown Response";
        }
    }

    /**
     * Lets callers hold the device lock across several exchanges so no other thread's command
     * slips in between them.
     */
    public Object getSynchronizedLock()
    {
        return this.lock;
    }

    public void deactivateServicePort() throws Exception {
        // Uses a 500 ms timeout. A null reply from a busy device or a timeout also fails the
        // comparison and throws, with the hex form of whatever came back.
        byte[] response = sendReceive(DEACTIVATE_SERVICEPORT, 500);
        if (!Arrays.equals(response, ACK)) {
            throw new Exception("Received unexpected response when deactivating ServicePort: " + HexUtil.toHexString(response));
        }
    }

    /**
     * Empty override, so callers that bracket configuration work with enterConfig and exitConfig
     * send nothing for this device; it locks this object, not the exchange lock.
     */
    @Override
    public synchronized void enterConfig() throws Exception {
    }

    @Override
    public synchronized void exitConfig() throws Exception {
    }



    /**
     * Sums all bytes in a byte array, then performs a 2s complement to get the check digit
     */
    public static byte calculateCheckDigit(byte[] cmd) {
        byte checkSum = 0;
        for (int i = 0; i < cmd.length; i++) {
            checkSum += cmd[i];
        }
        // Because the sum wraps in a byte, the digit makes the sum of every byte in a frame, digit
        // included, zero modulo 256. For 81 00 00 00 03 01 1B the byte sum is 0xA0, and (0xA0 ^
        // 0xFF) + 1 gives 0x60.
        return (byte)((checkSum ^ 0xFF) + 1);
    }

    /**
     * True for any non-empty reply except a lone BEL, NAK or CAN. A null reply (busy or timeout)
     * or an empty array is a failure; a lone ACK counts as success.
     */
    public static boolean commandSuccess(byte[] response) {
        boolean success = false;
        if(response != null && response.length > 0) {
            if(!Arrays.equals(response, BEL)) {
                if(!Arrays.equals(response, NAK)) {
                    if(!Arrays.equals(response, CAN)) {
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Hex strings over 10000 characters are logged only as their first 300 characters and are not
     * appended to mSynString. Shorter ones are logged whole and appended with an HTML line break.
     */
    private void logSend(byte[] cmd) {
        String strCmd = HexUtil.toHexString(cmd);
        if (strCmd.length() > 10000) {
            Log.info(CLASS_NAME, "Sending: " + strCmd.substring(0, 300)  + "...truncated");
        } else {
            Log.info(CLASS_NAME, "Sending: " + strCmd);
            mSynString = mSynString + strCmd + "<br>";
        }
    }

    /**
     * Always appends the reply's hex form to mSynString, so that string keeps growing across
     * exchanges.
     */
    private void logReceive(byte[] out) {
        String strOut = HexUtil.toHexString(out);
        Log.info(CLASS_NAME, "Received: " + strOut);
        mSynString = mSynString + strOut + "<br>";
    }

    /**
     * Passes the bytes to the parent unchanged, so cmd must already be a complete frame; no
     * framing, unframing or logging happens here.
     */
    public byte[] sendDirect(byte[] cmd) throws Exception {
        return super.sendReceive(cmd);
    }

    @Override
    public byte[] sendReceive(byte[] cmd) throws Exception {
        return sendReceive(cmd, true);
    }

    @Override
    public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
        return sendReceive(cmd, msecTimeout, true);
    }

    @Override
    public byte[] sendReceive(byte[] cmd, boolean logging) throws Exception {
        // Default timeout in milliseconds is the inherited try count times the per-try timeout.
        long timeout = responseTryNumber * responseTryTimeout;
        return sendReceive(cmd, timeout, logging);
    }

    /**
     * Wraps the command in a full message, sends it and collects the response until it is complete
     * or the timeout has elapsed. Returns null on a DC3 (busy) response or a timeout.
     */
    @Override
    public byte[] sendReceive(byte[] cmd, long msecTimeout, boolean logging) throws Exception {
        synchronized (getSynchronizedLock()) {

            // Converted to nanoseconds so it can be compared with System.nanoTime differences.
            long nanoTimeout = msecTimeout * 1000000;
            long startTime = System.nanoTime();
            long timeElapsed = 0;

            byte[] fullMessage = createFullMessageFromCmd(cmd);

            if(logging) {
                logSend(fullMessage);
            }

            // The parent sends the already framed bytes and returns whatever arrived within the
            // timeout. Its own logging is off because this method logs the frame itself.
            byte[] fullResponse = super.sendReceive(fullMessage, msecTimeout, false);
            ResponseData responseData = extractDataFromFullResponse(fullResponse, null);
            Byte header = responseData.getHeader();
            byte[] formattedResponse = responseData.getResponse();
            if (header != null) {
                if (header == DC3Byte) {
                    Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                    return null;
                }
                if (header == SYNByte) {
                    Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                    // Resends the same command recursively under the same lock. The recursive
                    // result replaces the payload, so a non-null result skips the polling loop
                    // below.
                    formattedResponse = sendReceive(cmd, msecTimeout, logging);
                }
            }

            timeElapsed = System.nanoTime() - startTime;
            // Polls while no complete payload exists. Each pass re-parses the whole accumulated
            // buffer from its first byte, so a partial frame becomes complete once enough bytes
            // have arrived.
            while (formattedResponse == null && (nanoTimeout - timeElapsed) > 0) {
                fullResponse = ArrayUtils.addAll(fullResponse, this.getConnection().receiveFast());
                responseData = extractDataFromFullResponse(fullResponse, header);
                header = responseData.getHeader();
                formattedResponse = responseData.getResponse();
                if (header != null) {
                    if (header == DC3Byte) {
                        Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                        return null;
                    }
                    if (header == SYNByte) {
                        Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                        formattedResponse = sendReceive(cmd, msecTimeout, logging);
                    }
                }
                timeElapsed = System.nanoTime() - startTime;
            }

            // Don't want to log the SYN error message
            if (logging && (header == null || header != SYNByte)) {
                logReceive(fullResponse);
            }

            // Null here means a timeout, no bytes at all, or a frame that never completed.
            return formattedResponse;
        }
    }

    /**
     * Sends a command to the scanner, and receives a response according to the message rules for MCC devices,
     * meaning it takes the expected length of the response into account.
     * @param cmd
     * @param messageStartMsecTimeout : is the timeout for the beginning of the message to be sent/received
     * @param messageEndMsecTimeout : is the timeout for the end of the message to be sent/received
     * @param intervalMsec : is the time of inactivity after which receiving stops
     * @return
     * @throws Exception
     */
    public byte[] sendReceive(byte[] cmd, long messageStartMsecTimeout, long messageEndMsecTimeout, long intervalMsec, boolean logging) throws Exception {
        // Same framing and unframing as the single-timeout variant; only the loop condition
        // differs, combining three limits.
        synchronized (getSynchronizedLock()) {

            long messageStartNanoTimeout = messageStartMsecTimeout * 1000000;
            long messageEndNanoTimeout = messageEndMsecTimeout * 1000000;
            long intervalNanosec = intervalMsec * 1000000;

            long startTime = System.nanoTime();
            long timeElapsed = 0;

            long timeSinceReceive = 0;

            // Flag telling us if we ever have received data
            boolean receiveStart = false;
            // Flag telling us if we are STILL receiving data (i.e. the interval between reads has not been exceeded
            boolean receiveRecent = false;


            byte[] fullMessage = createFullMessageFromCmd(cmd);
            if(logging) {
                logSend(fullMessage);
            }

            // The first read is bounded only by the start timeout.
            byte[] fullResponse = super.sendReceive(fullMessage, messageStartMsecTimeout, false);

            // If receiving data...
            if(fullResponse != null && fullResponse.length > 0 ) {
                receiveStart = true;
                receiveRecent = true;
            }

            ResponseData responseData = extractDataFromFullResponse(fullResponse, null);
            byte[] formattedResponse = responseData.getResponse();
            Byte header = responseData.getHeader();

            if (header != null) {
                if (header == DC3Byte) {
                    Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                    return null;
                }
                if (header == SYNByte) {
                    Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                    formattedResponse = sendReceive(cmd, messageStartMsecTimeout, messageEndMsecTimeout, intervalMsec, logging);
                }
            }

            timeElapsed = System.nanoTime() - startTime;
            // The loop runs regardless of activity until the start timeout passes. After that it
            // continues only while bytes arrived within the last interval and the end timeout has
            // not passed. With imageCapture's 60000, 200000 and 1000 ms, a reply may begin
            // anywhere in the first 60 s and may run up to 200 s in total, but after 60 s a gap
            // longer than 1 s stops it.
            long lastTimeReceived = System.nanoTime();

            /**
             *  Receive while the full message has not been received
             */
            while (formattedResponse == null && ((messageStartNanoTimeout - timeElapsed) > 0 || (receiveRecent && ((messageEndNanoTimeout  - timeElapsed) > 0)))) {

                byte[] received = this.getConnection().receiveFast();

                // If data received, then data is being received
                if(received != null && received.length > 0) {
                    // Any new bytes re-arm the interval check and reset the gap clock.
                    receiveRecent = true;

                    // Save the time that we received the last data
                    lastTimeReceived = System.nanoTime();
                    fullResponse = ArrayUtils.addAll(fullResponse, received);

                    /**
                     *  Check if full message is done being received
                     */
                    responseData = extractDataFromFullResponse(fullResponse, header);
                    header = responseData.getHeader();
                    formattedResponse = responseData.getResponse();

                    if (header != null) {
                        if (header == DC3Byte) {
                            Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                            return null;
                        }
                        if (header == SYNByte) {
                            Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                            formattedResponse = sendReceive(cmd, messageStartMsecTimeout, messageEndMsecTimeout, intervalMsec, logging);
                        }
                    }


                }

                long currentTime = System.nanoTime();
                timeElapsed = currentTime - startTime;
                timeSinceReceive = currentTime - lastTimeReceived;

                /* If we have exceeded the interval between data received, then stop checking for data (check for the full message) */
                // Thus, after this loop, if formattedResponse == null, then we have found a timeout
                if((timeSinceReceive - intervalNanosec) > 0){
                    // Once the gap since the last bytes exceeds the interval, continuing depends
                    // only on the start timeout.
                    receiveRecent = false;
                }
            }

            // Classifies the failure, checked in this order: past the end timeout, a gap after
            // data had started, or no data before the start timeout.
            if(formattedResponse == null) {
                // Timeout error for waiting for the end of the message
                if((messageEndNanoTimeout  - timeElapsed) < 0) {
                    long timeElapsedMsec = timeElapsed / 1000000;
                    Log.info(CLASS_NAME, "Timeout: waited " + timeElapsedMsec + " milliseconds for end of message.");
                }
                // Timeout error for waiting for time between data, but already received data
                else if(!receiveRecent && receiveStart) {
                    long timeSinceReceiveMsec = timeSinceReceive / 1000000;
                    Log.info(CLASS_NAME, "Timeout: waited " + timeSinceReceiveMsec + " milliseconds between data.");
                    // expectedLength is -1 when the header or length bytes never arrived.
                    Log.info(CLASS_NAME, "Length of message: " + fullResponse.length + " Expected length: " + responseData.expectedLength);
                }
                // Timeout error for waiting for the beginning of the message
                else {
                    long timeElapsedMsec = timeElapsed / 1000000;
                    Log.info(CLASS_NAME, "Timeout: waited " + timeElapsedMsec + " milliseconds for beginning of message.");
                }
            }

            // Don't want to log the SYN error message
            if (logging && (header == null || header != SYNByte)) {
                logReceive(fullResponse);
            }

            return formattedResponse;
        }
    }

    /**
     * Frames and sends without waiting for or reading any reply.
     */
    public void sendBytes(byte[] cmd) throws Exception {

        synchronized (getSynchronizedLock()) {
            byte[] fullMessage = createFullMessageFromCmd(cmd);
            this.getConnection().sendBytes(fullMessage);
        }
    }

    /**
     * Receives a response without sending a command first and returns it in its formatted form.
     * Returns null on a DC3 or SYN response or a timeout.
     * @return
     * @throws Exception
     */
    public byte[] receive() throws Exception {

        synchronized (getSynchronizedLock()) {
            // Returns at once with null or empty when nothing is waiting; no timeout applies to
            // that first check.
            byte[] received = this.getConnection().receiveFast();

            if (received == null || received.length == 0) {
                return received;
            }

            // The clock starts only after the first bytes arrive, so the total wait can exceed
            // this timeout.
            long nanoTimeout = (responseTryNumber * responseTryTimeout) * 1000000;
            long startTime = System.nanoTime();
            long timeElapsed = 0;

            timeElapsed = System.nanoTime() - startTime;
            ResponseData responseData = extractDataFromFullResponse(received, null);
            byte[] formattedResponse = responseData.getResponse();
            Byte header = responseData.getHeader();
            if (header != null) {
                if (header == DC3Byte) {
                    Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                    return null;
                }
                // A SYN in the first chunk is only logged. If that chunk already completes the
                // payload, it is returned; otherwise the next parse still sees the SYN at the
                // buffer start and returns null.
                if (header == SYNByte) {
                    Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                }
            }
            while (formattedResponse == null && (nanoTimeout - timeElapsed) > 0) {
                received = ArrayUtils.addAll(received, this.getConnection().receiveFast());
                responseData = extractDataFromFullResponse(received, header);
                header = responseData.getHeader();
                formattedResponse = responseData.getResponse();
                if (header != null) {
                    if (header == DC3Byte) {
                        Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                        return null;
                    }
                    if (header == SYNByte) {
                        Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                        return null;
                    }
                }
                timeElapsed = System.nanoTime() - startTime;
            }
            return formattedResponse;
        }
    }

    /**
     * Builds the full message for a command.
     *
     * The result format is as follows:
     * [index] 0 : Extended write header
     * [index] 1 - 4 : Length (command length + 1)
     * [index] 5 - last-1 : Command Bytes
     * [index] last : Check Digit
     *
     *
     * @param cmd
     * @return
     */
    public static byte[] createFullMessageFromCmd(byte[] cmd) {
        // Six bytes are added: header, four length bytes and check digit. For READ_VERSION {01 1B}
        // the frame is 81 00 00 00 03 01 1B 60, where the length 3 counts the command plus the
        // check digit.
        byte[] fullMessage = new byte[cmd.length + 6];
        fullMessage[0] = EXTENDED_HEADER_WRITE;
        // ByteBuffer is big-endian by default, so the length goes most significant byte first.
        byte[] lengthArray = ByteBuffer.allocate(4).putInt(cmd.length + 1).array();
        System.arraycopy(lengthArray, 0, fullMessage, 1, 4);
        System.arraycopy(cmd, 0, fullMessage, 5, cmd.length);

        // Generate the check digit, store it in the message
        fullMessage[fullMessage.length - 1] = (byte) 0x00;
        // The last slot is zeroed first, so the digit covers only header, length and command.
        fullMessage[fullMessage.length - 1] = DeviceFRS.calculateCheckDigit(fullMessage);

        return fullMessage;
    }

    /**
     * Result of one parse: the payload, or null while incomplete; the prefix byte if any; and the
     * length the frame announced, or -1 when no length could be read.
     */
    final class ResponseData {
        private final byte[] response;
        private final Byte header;
        private final long expectedLength;

        public ResponseData(byte[] response, Byte header, long expectedLength) {
            this.response = response;
            this.header = header;
            this.expectedLength = expectedLength;
        }

        public byte[] getResponse() {
            return response;
        }

        public Byte getHeader() {
            return header;
        }

        public long getExpectedLength() {
            return expectedLength;
        }
    }

    /**
     * When any response bytes are read in, append them onto the full response until the full response is received.
     * This method can be called many times until the full response indicated by the expected length has been received;
     * you can determine this by comparing the response length with the expectedLength attribute in the ResponseData object returned.
     * @param fullResponse
     * @param header : the Byte which is the header of the response message, or null if none (this method sets it based on the fullResponse if it is SYN,DC3,DC4 header)
     * @return
     * @throws Exception
     */
    private ResponseData extractDataFromFullResponse(byte[] fullResponse, Byte header) throws Exception {
        // If at any point the bytes are not long enough to be processed, no response is returned yet.

        if (fullResponse == null || fullResponse.length == 0) {
            // Empty input keeps the caller's header and reports no length.
            return new ResponseData(null, header, -1);
        }

        // If the full response starts with a special byte (SYN,DC3,DC4) read it once, and set the header to that byte before proceeding
        if(doubleReadHeaders.contains(fullResponse[0])) {
            // The buffer passed in always starts at the first received byte, so a prefix is found
            // again on every parse. The header argument is therefore kept only when the buffer has
            // no prefix.
            header = Byte.valueOf(fullResponse[0]);
            // Only one prefix byte is removed; a second one would be taken as the frame start and
            // fall through to the final branch.
            fullResponse = Arrays.copyOfRange(fullResponse,1,fullResponse.length);
        }

        if (fullResponse == null || fullResponse.length == 0) {
            return new ResponseData(null, header, -1);
        }

        // The length byte counts payload plus check digit. For 02 03 AA BB CD, three bytes follow
        // the two header bytes, which meets the length, and AA BB is returned.
        if (fullResponse[0] == HEADER_READ) {
            if (fullResponse.length < 2) {
                return new ResponseData(null, header, -1);
            }
            // Read unsigned, so lengths from 0 to 255.
            Integer expectedLength = Byte.toUnsignedInt(fullResponse[1]);
            if (fullResponse.length - 2 < expectedLength) {
                return new ResponseData(null, header, (int)expectedLength);

            } else {
                // ignore last byte (check digit)
                return new ResponseData(Arrays.copyOfRange(fullResponse, 2, fullResponse.length - 1), header, (int)expectedLength);
            }
        } else if (fullResponse[0] == EXTENDED_HEADER_READ) {
            if (fullResponse.length < 5) {
                return new ResponseData(null, header, -1);
            }
            // Masked to unsigned so lengths above Integer.MAX_VALUE do not turn negative. For 82
            // 00 00 00 03 AA BB CD the payload is AA BB.
            long expectedLength = (((long) ByteBuffer.wrap(fullResponse).getInt(1)) & 0xffffffffL); //signed int too small to hold "long" int
            if (fullResponse.length - 5 < expectedLength) {
                return new ResponseData(null, header, expectedLength);
            } else {
                // ignore last byte (check digit)
                return new ResponseData(Arrays.copyOfRange(fullResponse, 5, fullResponse.length - 1), header, expectedLength);
            }
        } else {
            // ACK:
            if (fullResponse.length == 1) {
                // Any other first byte is a bare control reply: exactly one byte, such as ACK,
                // NAK, BEL or CAN, is returned as is. Longer unframed data never completes, so
                // callers wait until their timeout.
                return new ResponseData(fullResponse, header, -1);
            }
            return new ResponseData(null, header, -1);
        }
    }

    public String getConfigurationID() throws Exception {
        // Reads a configuration item by appending its two-byte item number to the read command.
        byte[] cmd = ArrayUtils.addAll(READ_CONFIGURATION_ITEM, CI_CONFIGURATION_FILE_ID);
        byte[] response = sendReceive(cmd);
        if (commandSuccess(response)) {
            // The bytes are decoded with the platform default charset.
            return new String(response);
        } else {
            throw new Exception("Get Configuration ID failed.");
        }
    }

    public String getConfigurationMarker() throws Exception {
        byte[] response = sendReceive(ACCESS_CONFIGURATION_MARKER);
        if (commandSuccess(response)) {
            // Only the first reply byte is inspected; unmatched values are shown as their signed
            // decimal value.
            byte code = response[0];
            switch (code) {
                case (byte)65:  return "Autorun File Change";
                case (byte)72:  return "POS Host Change";
                case (byte)76:  return "Label Programming Change";
                case (byte)83:  return "Service Port Change";
                case (byte)102: return "Factory Settings (No Change)";
                case (byte)104: return "Host Download Change";
                default: return String.format("Char Returned: %s", code);
            }
        } else {
            throw new Exception("Get Configuration Marker failed.");
        }
    }

    public String getCompileTime(byte[] compileTimeAddress) throws Exception {
        // The command is READ_MEMORY, then the caller's address bytes, then two fixed bytes; the
        // address length is not checked.
        byte[] cmd = ArrayUtils.addAll(compileTimeAddress, new byte[] {0x01, 0x60});
        cmd = ArrayUtils.addAll(READ_MEMORY, cmd);
        byte[] response = sendReceive(cmd);
        if (commandSuccess(response)) {
            return new String(response);
        } else {
            throw new Exception("Get Compile Time failed.");
        }
    }

    public String getModel() throws Exception {
        byte[] response = sendReceive(READ_MODEL);
        if (commandSuccess(response)) {
            // Trailing zero padding is removed before decoding.
            return new String(trim(response));
        } else {
            throw new Exception("Get Model failed.");
        }
    }

    public String getSerial() throws Exception {
        byte[] response = sendReceive(READ_SERIAL);
        if (commandSuccess(response)) {
            return new String(trim(response));
        } else {
            throw new Exception("Get Serial failed.");
        }
    }

    public String getBoardSerial() throws Exception {
        byte[] response = sendReceive(READ_BOARD_SERIAL);
        if (commandSuccess(response)) {
            return new String(trim(response));
        } else {
            throw new Exception("Get Board Serial failed.");
        }
    }

    /**
     * Drops trailing zero bytes only: {41 00 00} becomes {41}, and an all-zero or empty array
     * becomes empty.
     */
    public static byte[] trim(byte[] bytes)
    {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0)
        {
            --i;
        }
        return Arrays.copyOf(bytes, i + 1);
    }

    public byte[] imageCapture(String imagerNumber, String format, String illumination) throws Exception {
        byte [] data;
        // Each argument is a hex string converted to bytes; illumination is optional and left out
        // of the command when null.
        data = ArrayUtils.addAll(SmartUtil.hexStringToByteArray(imagerNumber), SmartUtil.hexStringToByteArray(format));
        if (illumination != null) {
            data = ArrayUtils.addAll(data, SmartUtil.hexStringToByteArray(illumination));
        }
        byte[] fullCmd = ArrayUtils.addAll(IMAGE_CAPTURE, data);
        long messageStartTimeout = 60000;
        long messageEndTimeout = 200000;
        long interval = 1000;

        // Logging is off, so large image data is not hex-logged. Returns null on a timeout or a
        // busy reply.
        return sendReceive(fullCmd, messageStartTimeout, messageEndTimeout, interval, false);
    }

    /**
     * Reads all configuration groups from the device and returns their concatenated data.
     * @throws Exception
     */
    public ByteBuffer readAllConfigFromDevice() throws Exception {

        // A group reply is used only while it is longer than three bytes. Its first two bytes are
        // dropped, the rest is appended, and the next group is requested; a six-byte reply
        // contributes its last four bytes. A busy reply or a timeout ends the read with an error.
        byte[] response = sendReceive(CONFIGURATION_READ);
        ByteArrayOutputStream fullResponse = new ByteArrayOutputStream(300);
        while(response != null && response.length > 3) {
            fullResponse.write(response, 2, response.length - 2);
            response = sendReceive(READ_SUCCESSIVE_CONFIGURATION_GROUPS);
        }
        if (response == null) {
            throw new Exception("Did not receive response when reading configuration.");
        }
        // Afterwards, further replies are read with receive until one is empty or equals the
        // READ_SUCCESSIVE_CONFIGURATION_GROUPS bytes.
        while(response != null && response.length > 0 && !Arrays.equals(response, READ_SUCCESSIVE_CONFIGURATION_GROUPS)) {
            response = receive();
        }
        // Wraps the concatenated tag data, positioned at its start, for getNextTagFromBuffer.
        return ByteBuffer.wrap(fullResponse.toByteArray());
    }

    public AbstractMap.SimpleEntry<String,String> getNextTagFromBuffer(ByteBuffer buffer) {
        // getChar reads two big-endian bytes as unsigned. With the top bit clear, the whole 16
        // bits are the item number and the value is one byte. With it set, the low 15 bits are the
        // number and the next byte gives the value length: 80 60 02 AA BB yields tag "0060" with
        // two value bytes, and 00 01 05 yields "0001" with value byte 05.
        int confItemNumber = buffer.getChar();
        int tagSize = 1;
        if ((confItemNumber & 0x8000) > 0) {
            confItemNumber = confItemNumber & 0x7FFF;
            tagSize = Byte.toUnsignedInt(buffer.get());
        }

        byte[] tagValue = new byte[tagSize];
        // Advances the buffer past the value; a value cut short by the end of the buffer throws
        // BufferUnderflowException.
        buffer.get(tagValue, 0, tagSize);
        // Padded to four hex digits and upper-cased.
        String tagName = StringUtils.leftPad(Integer.toHexString(confItemNumber), 4, '0').toUpperCase();
        String value = HexUtil.toHexString(tagValue);
        return new AbstractMap.SimpleEntry<String, String>(tagName,value);
    }

    /**
     * Reads the whole configuration and sends the data directly into JavaScript.
     * @throws Exception
     */
    @Override
    public ReadWriteResult readAllConfigFromDevice(Frame frame, AngularProgressMonitorInterface monitor) throws Exception {
        // The returned JSON string reaches the page only when the remote-open flag is set. The
        // flag is then cleared so later reads do not push it again.
        String response = this.readAllConfigFromDeviceExceptULEWithRemote(frame, monitor);

        if (HomePage.openTabFromRemote) {
            String exeScript = "window.productComponent.zone.run(() => { window.productComponent.getCurrentConfigAfterOpenTab('" + response + "'); });";
            frame.executeJavaScript(exeScript);
            HomePage.openTabFromRemote = false;
        }

        // Always reports success; failures surface only as exceptions thrown by the read.
        return new ReadWriteResult(true, true);
    }

    @Override
    public String readAllConfigFromDeviceExceptULEWithRemote(Frame frame, AngularProgressMonitorInterface monitor) throws Exception {

        String response = "[";
        String log = "FRS Read All => (Command:Value)=[";

        // Resets every page parameter to its default before reading, so tags absent from the
        // device data stay at their defaults.
        String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setAllProductParameterToDefault(); });";
        frame.executeJavaScript(exeScript);

        monitor.sendMessageToAngular(LRes.getString("STARTING_DEVICE_CONFIGURATION_READ"));

        ByteBuffer responseBuffer = this.readAllConfigFromDevice();

        // Two bytes or fewer cannot hold even one tag, so the read counts as failed.
        if (responseBuffer.remaining() <= 2) {
            throw new Exception("readAllConfigFromDevice failed");
        }

        // Consumes tags until the buffer is exhausted; a truncated final tag throws out of this
        // method.
        while (responseBuffer.remaining() > 0) {
            AbstractMap.SimpleEntry<String,String> tagPair = this.getNextTagFromBuffer(responseBuffer);
            String tagName = tagPair.getKey();
            String value = tagPair.getValue();
            try {
                monitor.sendMessageToAngular(tagName + " tag is being read ...");
                exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                exeScript += tagName;

                // The JSON and log entries are appended before the page call, so a tag whose page
                // update throws still appears in the result, unless the progress message itself
                // threw.
                response += "{";
                response += "\"command\":\"" + tagName + "\",";
                log += "("+tagName+":";

                exeScript += "','";
                exeScript += value;

                response += "\"value\":\"" + value + "\"";
                log += value + "),";

                response += "},";

                exeScript += "'); });";
                // Tag name and value are spliced into the script as string literals; the returned
                // value is not used.
                Boolean b = (Boolean) frame.executeJavaScript(exeScript);
            } catch (Exception ex) {
                Log.info(CLASS_NAME, String.format("Failed to update Aladdin with read tag: %s value: %s", tagName, value));
            }
        }

        // Strips the trailing comma so the result is a JSON array such as
        // [{"command":"0001","value":"05"}].
        if (response.substring(response.length() - 1).equals(",")) {
            response = response.substring(0, response.length() - 1);
        }
        response += "]";
        log += "]";

        Log.info(CLASS_NAME, log);

        return response;
    }

    @Override
    public String readULEFromDevice() throws Exception {

        // Reads the label-edit script item and drops the first eight characters of the decoded
        // reply; a null reply throws.
        byte[] readULECmd = ArrayUtils.addAll(READ_CONFIGURATION_ITEM, CA_LABEL_EDIT_SCRIPT);
        byte[] response = sendReceive(readULECmd);
        return new String(response).substring(8);
    }

    public void resetScanner() throws Exception {
        // Only a lone ACK succeeds; null (busy or timeout) and any other reply throw with distinct
        // messages.
        byte[] response = sendReceive(RESET_SCANNER);
        if (response == null) {
            throw new Exception("Did not receive response when resetting scanner.");
        } else if (!Arrays.equals(response, ACK)) {
            throw new Exception("Received unexpected response when resetting scanner: " + HexUtil.toHexString(response));
        }
    }

    /**
     * Sends commands to change the configuration of the scanner
     *
     * @param arrCmds
     *          The configuration commands
     * @throws Exception
     */

    @Override
    public ReadWriteResult writeChangedConfigToDevice(Frame frame, AngularProgressMonitorInterface monitor, String[] arrCmds) throws Exception {
        // Super-user mode, read from the page, lets sealed or SECURE parameters be written.
        boolean superUser = ChromiumEngine.getInstance().isSuperUserMode(frame);
        boolean checkUle = false;
        // The first entry is a heading, so more than one entry means at least one command failed.
        List cmdListError = new ArrayList();
        cmdListError.add(LRes.getString("WRITE_COMMAND_SENT_UN_SUCCESS"));

        int index = 0;
        for (String cmd : arrCmds) {
            Boolean isUle = false;
            // Entries prefixed "$U" or "7FF8" are label-edit data. The prefix is removed, the rest
            // is written as the value of the CA_LABEL_EDIT_SCRIPT item, and the permission check
            // is skipped.
            if (cmd.startsWith("$U")) {
                checkUle = true;
                isUle = true;
                cmd = cmd.substring(2);
            } else if (cmd.startsWith("7FF8")) {
                checkUle = true;
                isUle = true;
                cmd = cmd.substring(4);
            } else {
                try{
                    if(cmd.length() >= 4) {
                        // The first four hex characters name the parameter. It is blocked for
                        // non-super users when it is a sealed tag or its protection is SECURE.
                        boolean isSealedTag = Model.getInstance().getCommonData().getCryptographyUtil().isSealedTag(cmd.substring(0,4));
                        String protection = null;
                        Parameter param = this.conf.getParameterByCode(cmd.substring(0,4));
                        if(param != null) {
                            protection = param.getProtection();
                        }

                        if((isSealedTag || (protection != null && protection.contentEquals("SECURE"))) && !superUser) {
                            monitor.sendMessageToAngular(cmd + " command failed to send. Insuffictient permissions.");
                            // A blocked command is not sent but still advances index; the 2 s
                            // pause follows the message.
                            Thread.sleep(2000);
                            index++;
                            continue;
                        }
                    }
                } catch(Exception e) {
                    // Any error during the permission check also skips the command unless in
                    // super-user mode.
                    Log.info(CLASS_NAME, "Exception for command: " + cmd);
                    if (!superUser) {
                        monitor.sendMessageToAngular(cmd + " command failed to send. Insuffictient permissions.");
                        Thread.sleep(2000);
                        index++;
                        continue;
                    }
                }
            }

            // The remaining string is parsed as hex and appended to WRITE_CONFIGURATION_ITEM.
            byte[] byteCmd = SmartUtil.hexStringToByteArray(cmd);
            byte[] sentCmd = null;
            if (isUle) {
                byte[] dataCmd = ArrayUtils.addAll(CA_LABEL_EDIT_SCRIPT, byteCmd);
                sentCmd = ArrayUtils.addAll(WRITE_CONFIGURATION_ITEM, dataCmd);

                // Announces label-edit sending only when the previous array entry was not
                // label-edit, so a run of such entries produces one message.
                if (index == 0 || (index > 0 && !arrCmds[index-1].startsWith("$U") && !arrCmds[index-1].startsWith("7FF8"))) {
                    monitor.sendMessageToAngular("ULE Commands are being sent...");
                }
            } else {
                sentCmd = ArrayUtils.addAll(WRITE_CONFIGURATION_ITEM, byteCmd);
                monitor.sendMessageToAngular(cmd + " command is being sent ...");
            }

            // Every reply other than a lone ACK is recorded as a failure; a null reply, from a
            // timeout or busy prefix, lands in "No response".
            byte[] response = sendReceive(sentCmd);
            if (!Arrays.equals(response, ACK)) {
                if (Arrays.equals(response, NAK)) {
                    cmdListError.add(String.format("%s: %s", cmd, "NAK"));
                } else if (Arrays.equals(response, BEL)) {
                    cmdListError.add(String.format("%s: %s", cmd, "BEL"));
                } else if (Arrays.equals(response, DC3)) {
                    cmdListError.add(String.format("%s: %s", cmd, "DC3"));
                } else if (Arrays.equals(response, DC4)) {
                    cmdListError.add(String.format("%s: %s", cmd, "DC4"));
                } else if (Arrays.equals(response, SYN)) {
                    cmdListError.add(String.format("%s: %s", cmd, "SYN"));
                } else if (Arrays.equals(response, CAN)) {
                    cmdListError.add(String.format("%s: %s", cmd, "CAN"));
                } else {
                    cmdListError.add(String.format("%s: %s", cmd, "No response"));
                }
            }
            else if (!isUle) {

                // After an ACK, the page gets the first four characters as tag and the rest as
                // value; label-edit writes are not mirrored.
                String tagName = cmd.substring(0, 4);
                String value = cmd.substring(4);

                String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                exeScript += tagName;
                exeScript += "','";
                exeScript += value;
                exeScript += "'); });";

                frame.executeJavaScript(exeScript);
            }

            // 100 ms pause between sent commands.
            Thread.sleep(100);
            index++;
        }

        // After all writes the current configuration is copied to the user configuration; that
        // reply is not checked.
        sendReceive(COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION);

        // Errors are joined with newlines. The result always carries true, plus checkUle, which
        // tells whether any label-edit entry was seen.
        if (cmdListError.size() > 1) {
            String cmd = StringUtils.join(cmdListError.iterator(), "\n");
            return new ReadWriteResult(true, checkUle, cmd);
        }

        return new ReadWriteResult(true, checkUle);
    }

}
