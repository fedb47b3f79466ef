/*
 * Pushes an S37 firmware file to a scanner and reports progress and failures through the monitor
 * it is given. There are two transfer paths. One sends each text line of the file as its own
 * record and checks the reply. The other joins lines into blocks of up to about 200,000 bytes and
 * then submits the transfer. Both paths run the same order: an optional PID check, then setup, the
 * transfer, and always a scanner reset. Subclasses supply the device I/O through the abstract
 * hooks, and they share the lastCommand buffer that is dumped after a failure.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;

/**
 * Holds the transfer loops and the reply handling. Subclasses provide every step that talks to the
 * device: PID check, setup, record writing, submit and reset.
 */
public abstract class UpgradeFirmwareS37 {

    /**
     * Supplies the S37 file that is read twice per upgrade (once to count lines, once to send) and
     * the checkPid flag that decides whether checkPid runs first.
     */
    protected S37FirmwareData firmwareData;
    protected long HDLTimeout;
    protected long HDLFinalLineTimeout;

    /**
     * Only read here, to log a hex dump after a failed upgrade. Nothing in this class assigns it,
     * so the dump appears only if a subclass sets it.
     */
    protected byte[] lastCommand = null;
    private static final String CLASS_NAME = UpgradeFirmwareS37.class.getSimpleName();
    /**
     * Holds 0x06, the ASCII ACK control code. The reply checks below compare against the DeviceFRS
     * and DeviceMuseo arrays instead.
     */
    public static final byte ACK = (byte) 0x06;
    /**
     * In line mode, models in this list get every record written with checkAck true. Other models
     * get false except on the final record. Matching is exact and case-sensitive.
     */
    public List<String> longTimeResponseFWUDevices = Arrays.asList("Magellan-1500i", "Magellan-3410VSI", "Magellan-3510HSI");

    public UpgradeFirmwareS37(S37FirmwareData firmwareData){
        this.firmwareData = firmwareData;
    }

    /**
     * Returns true only when every record was accepted. A tolerated SYN or missing reply on the
     * last line also counts as accepted. Failures are reported through fwuProcessModel rather than
     * thrown.
     */
    public boolean upgrade(FwuMonitorInterface fwuProcessModel, String deviceModel) throws Exception {
        if (firmwareData.checkPid){
            checkPid(fwuProcessModel);
        }
        boolean useBulkTransfer = false;
        boolean isLongResFWUDevice = longTimeResponseFWUDevices.contains(deviceModel);

        long numOfLines = setupAndCountLines(fwuProcessModel);
        long line = 0;
        long previousPercent = -1;

        boolean failed = false;
        byte[] response;
        String errorType = "";
        long traceLine = 0;
        byte[] lineBytes;

        fwuProcessModel.setMonitor("Upgrading...");
        try (BufferedReader br = new BufferedReader(new FileReader(firmwareData.fileS37))) {
            String fileLine;
            // The failed flag stops the loop at the first rejected record, so the lines after it
            // are never sent.
            while ((fileLine = br.readLine()) != null && !failed) {
                // Keeps the zero-based index of the record being handled. It is still valid in the
                // catch block and is reported one-based as traceLine + 1.
                traceLine = line;
                boolean isLogging = false;
                if (line != (numOfLines - 1)){
                    if (line == (numOfLines - 11)){
                        Log.info(CLASS_NAME, "The upgrade process is nearly finished!");
                    }
                    if (line > (numOfLines - 11)){
                        isLogging = true;
                    }
                    lineBytes = fileLine.getBytes(StandardCharsets.US_ASCII);
                    if (isLongResFWUDevice)
                        response = writeRecord(lineBytes, true, useBulkTransfer, isLogging);
                    else
                        response = writeRecord(lineBytes, false, useBulkTransfer, isLogging);
                }
                else {
                    Log.info(CLASS_NAME, "Sending S7 record!");
                    fwuProcessModel.setMonitor(LRes.getString("FIRMWARE_UPDATE_ALMOST_COMPLETE"), FwuMonitorInterface.STATUS.SUCCESS);
                    lineBytes = fileLine.getBytes(StandardCharsets.US_ASCII);
                    // The last record is always written with checkAck and logging on, whatever the
                    // device model.
                    response = writeRecord(lineBytes, true, useBulkTransfer, true);
                }
                // A reply equal to either ACK array is accepted. A null reply matches none of the
                // constant arrays and falls through to its own branch.
                if (!Arrays.equals(response, DeviceFRS.ACK) && !Arrays.equals(response, DeviceMuseo.ACK)) {
                    if (Arrays.equals(response, DeviceFRS.NAK)) {
                        failed = true;
                        errorType = "NAK";
                    } else if (Arrays.equals(response, DeviceFRS.BEL)) {
                        failed = true;
                        errorType = "BEL";
                    } else if (Arrays.equals(response, DeviceFRS.CAN)) {
                        failed = true;
                        errorType = "CAN";
                    } else if (Arrays.equals(response, DeviceFRS.SYN)) { // tolerated on the last line
                        // SYN and a null reply are failures everywhere except the final record,
                        // where the device may answer that way or not at all.
                        if (line != (numOfLines - 1)) {
                            failed = true;
                            errorType = "SYN";
                        }
                    } else if (response == null) { // tolerated on the last line
                        if (line != (numOfLines - 1)) {
                            failed = true;
                            errorType = "no response";
                        }
                    } else {
                        failed = true;
                        errorType = "unknown response";
                    }
                }
                // Integer division means the loop never reports 100. Example: with 50 lines the
                // last index is 49, giving 49*100/50 = 98. An empty file never enters the loop, so
                // nothing divides by zero.
                long percent = (line * 100 / numOfLines);
                // Only reports to the monitor when the whole-number percentage increases, so a
                // large file does not flood it with repeats.
                if (percent > previousPercent) {
                    previousPercent = percent;
                    fwuProcessModel.setTabPercentage((int) percent);
                    fwuProcessModel.setLoader((int) percent);
                }
                line++;
            }
        } catch(Throwable e){
            Log.info(CLASS_NAME, e.getMessage());
            errorType = "error";
            failed = true;
            fwuProcessModel.emit("S37 upgrade exception: " + e.getMessage(), SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        } finally {
            // Resets the scanner on every outcome. If the reset throws, it waits two minutes and
            // tries once more. A second failure is only reported and does not change the returned
            // result.
            try {
                resetScanner();
            } catch (Exception e) {
                fwuProcessModel.setMonitor("Encountered Exception when resetting scanner.");
                fwuProcessModel.emit("Exception when resetting scanner: " + e.getMessage(),
                    SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                fwuProcessModel.setMonitor("Wait 2 minute. Then reset again");
                Thread.sleep(2 * 60 * 1000); // wait 2 minutes before retrying the reset
                try {
                    resetScanner();
                } catch (Exception e2) {
                    fwuProcessModel.setMonitor("Encountered Exception when resetting scanner.");
                    fwuProcessModel.emit("Exception on retry reset scanner: " + e2.getMessage(),
                            SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                }
            }
            if (failed){
                MessageFormat mfErr = new MessageFormat(LRes.getString("FIRMWARE_UPDATE_FAILED_LINE"));
                // Fills the localized message with the error type and the one-based line number.
                // For example, a NAK on index 41 becomes "NAK" and 42.
                Object[] objErr = {errorType, traceLine + 1};
                String errorMessage = mfErr.format(objErr);
                fwuProcessModel.setMonitor(errorMessage, FwuMonitorInterface.STATUS.FAIL);
                fwuProcessModel.emit("S37 upgrade failed at line " + (traceLine + 1) + ": " + errorType,
                    SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                Log.debug(CLASS_NAME, errorMessage);
                if(lastCommand != null){
                    Log.debug(CLASS_NAME, "Last message sent: " + HexUtil.byteArrayToHexString(lastCommand));
                }
            }
            return !failed;
        }
    }

    /**
     * Concatenates two arrays into a new one without changing either. Example: [1,2] and [3] give
     * [1,2,3]. A null argument throws NullPointerException.
     */
    public byte[] addBytes(byte[] arrOne, byte[] arrTwo){
        byte[] arrThree = new byte[arrOne.length + arrTwo.length];
        for (int position = 0; position < arrThree.length; position++){
            arrThree[position] = position < arrOne.length ? arrOne[position] : arrTwo[position - arrOne.length];
        }
        return arrThree;
    }

    /**
     * Runs setup, then counts the file's lines up front so the upgrade loop can spot the final
     * record and the ten before it and compute percentages. The count and the reader of the loop
     * both use the platform default charset, so their line numbering agrees. If either step
     * throws, the scanner is reset before the exception is passed on.
     */
    private long setupAndCountLines(FwuMonitorInterface fwuProcessModel) throws Exception {
        try {
            setup(fwuProcessModel);
            try (Stream<String> fileLines = Files.lines(firmwareData.fileS37.toPath(), Charset.defaultCharset())) {
                return fileLines.count();
            }
        } catch (Exception e) {
            resetScanner();
            throw e;
        }
    }

    /**
     * Sends the same file as large blocks and then asks the device to apply them with
     * submitTransfer. As in line mode, the result is reported rather than thrown.
     */
    public boolean upgrade_byBulkTransfer(FwuMonitorInterface fwuProcessModel, String deviceModel) throws Exception {
        if (firmwareData.checkPid){
            checkPid(fwuProcessModel);
        }
        boolean useBulkTransfer = true;

        long numOfLines = setupAndCountLines(fwuProcessModel);
        long line = 0;
        long previousPercent = -1;
        boolean failed = false;
        byte[] response;
        String errorType = "";
        long traceLine = 0;
        byte[] lineBytes = null;

        fwuProcessModel.setMonitor("Upgrading...");

        // Holds the bytes of the block still to be sent. bufferSize tracks that length plus the
        // line being considered, and it is reset when a block is sent.
        byte[] buffer = new byte[0];
        int bufferSize = 0;
        int sizeLimit = 200 * 1000; // 200KB
        // Blocks are sent only at line boundaries; the first line is skipped.

        try (BufferedReader br = new BufferedReader(new FileReader(firmwareData.fileS37))) {
            String fileLine;

            while ((fileLine = br.readLine()) != null && !failed) {
                traceLine = line;
                if (line == 0) {
                    // Advances the counter before skipping so later indices and percentages still
                    // match file positions.
                    line ++;
                    continue;
                }
                response = null;
                lineBytes = fileLine.getBytes(StandardCharsets.US_ASCII);

                // readLine strips line terminators, so each record gets the DeviceFRS.NEXT_LINE
                // separator appended before it is buffered.
                byte[] newLine = addBytes(lineBytes, DeviceFRS.NEXT_LINE);
                bufferSize += newLine.length;
                // Example with the 200,000 limit: a buffer of 199,950 bytes plus a 60-byte line
                // gives 200,010. That sends the 199,950-byte block without the new line, and the
                // new line then starts the next block with size 60.
                if (bufferSize < sizeLimit && line != (numOfLines - 1)){
                    buffer = addBytes(buffer, newLine);
                }
                else
                {
                    if (bufferSize >= sizeLimit && line != (numOfLines - 1))
                    {
                        // Block writes always wait for a reply and never log. Unlike line mode,
                        // only DeviceFRS.ACK counts as success here.
                        response = writeRecord(buffer, true, useBulkTransfer, false);

                        if (!Arrays.equals(response, DeviceFRS.ACK)) {
                            if (Arrays.equals(response, DeviceFRS.NAK)) {
                                failed = true;
                                errorType = "NAK";
                            } else if (Arrays.equals(response, DeviceFRS.BEL)) {
                                failed = true;
                                errorType = "BEL";
                            } else if (Arrays.equals(response, DeviceFRS.CAN)) {
                                failed = true;
                                errorType = "CAN";
                            } else if (Arrays.equals(response, DeviceFRS.SYN)) { // tolerated on the last line
                                if (line != (numOfLines - 1)) {
                                    failed = true;
                                    errorType = "SYN";
                                }
                            } else if (response == null) { // tolerated on the last line
                                if (line != (numOfLines - 1)) {
                                    failed = true;
                                    errorType = "no response";
                                }
                            } else {
                                failed = true;
                                errorType = "unknown response";
                            }
                        }
                        // Sent or not, the held-back line becomes the first line of the next
                        // block. After a failure the loop ends, so this block is never sent.
                        buffer = newLine;
                        bufferSize = buffer.length;
                    }
                    else
                    {
                        // The final line is always appended and the rest is sent as the last
                        // block. That block may be larger than the limit, because the limit test
                        // is skipped on the last line.
                        buffer = addBytes(buffer, newLine);
                        response = writeRecord(buffer, true, useBulkTransfer, false);

                        if (!Arrays.equals(response, DeviceFRS.ACK)) {
                            if (Arrays.equals(response, DeviceFRS.NAK)) {
                                failed = true;
                                errorType = "NAK";
                            } else if (Arrays.equals(response, DeviceFRS.BEL)) {
                                failed = true;
                                errorType = "BEL";
                            } else if (Arrays.equals(response, DeviceFRS.CAN)) {
                                failed = true;
                                errorType = "CAN";
                            } else if (Arrays.equals(response, DeviceFRS.SYN)) { // tolerated on the last line
                                if (line != (numOfLines - 1)) {
                                    failed = true;
                                    errorType = "SYN";
                                }
                            } else if (response == null) { // tolerated on the last line
                                if (line != (numOfLines - 1)) {
                                    failed = true;
                                    errorType = "no response";
                                }
                            } else {
                                failed = true;
                                errorType = "unknown response";
                            }
                        }
                    }
                }

                long percent = (line * 100 / numOfLines);
                if (percent > previousPercent) {
                    previousPercent = percent;
                    fwuProcessModel.setLoader((int)percent);
                    fwuProcessModel.setTabPercentage((int) percent);
                }
                line++;
            }

            // Submits only after every block was acknowledged. A false result from submitTransfer
            // counts as failure, with traceLine pointing at the last line read.
            if (!failed)
            {
                fwuProcessModel.setMonitor(LRes.getString("FWU_SUBMIT_UPDATER"));
                fwuProcessModel.emit("Submitting transferred files to updater...", SDSPackageStatus.SDS_FIRMWARE_WAITING);
                boolean complete = submitTransfer(fwuProcessModel);
                failed = !complete;
                if(failed){
                    fwuProcessModel.setMonitor(LRes.getString("FWU_SUBMIT_UPDATER_FAIL"), FwuMonitorInterface.STATUS.FAIL);
                    fwuProcessModel.emit("Submit updater failed during bulk transfer", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                }
            }

        } catch(Throwable e){
            Log.info(CLASS_NAME, e.getMessage());
            errorType = "error";
            failed = true;
            fwuProcessModel.emit("S37 bulk transfer upgrade exception: " + e.getMessage(), SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        } finally {
            // Same reset-and-retry-once order as line mode. Here the first reset exception is
            // emitted with the waiting status and the second with the error status.
            try {
                resetScanner();
            } catch (Exception e) {
                fwuProcessModel.setMonitor("Encountered Exception when resetting scanner.", FwuMonitorInterface.STATUS.FAIL);
                fwuProcessModel.emit("Exception when resetting scanner during bulk transfer: " + e.getMessage(),
                    SDSPackageStatus.SDS_FIRMWARE_WAITING);
                fwuProcessModel.setMonitor("Wait 2 minute. Then reset again");
                Thread.sleep(2 * 60 * 1000); // wait 2 minutes before retrying the reset
                try {
                    resetScanner();
                } catch (Exception e2) {
                    fwuProcessModel.setMonitor("Encountered Exception when resetting scanner.", FwuMonitorInterface.STATUS.FAIL);
                    fwuProcessModel.emit("Exception on retry reset scanner during bulk transfer: " + e2.getMessage(),
                            SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                }
            }

            if (failed){
                MessageFormat mfErr = new MessageFormat(LRes.getString("FIRMWARE_UPDATE_FAILED_LINE"));
                Object[] objErr = {errorType, traceLine + 1};
                String errorMessage = mfErr.format(objErr);
                fwuProcessModel.setMonitor(errorMessage, FwuMonitorInterface.STATUS.FAIL);
                fwuProcessModel.emit("S37 bulk transfer upgrade failed at line " + (traceLine + 1) + ": " + errorType,
                    SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                Log.debug(CLASS_NAME, errorMessage);
                if(lastCommand != null){
                    Log.debug(CLASS_NAME, "Last message sent: " + HexUtil.byteArrayToHexString(lastCommand));
                }
            }
            // Returns true only if all blocks were acknowledged, the submit succeeded, and nothing
            // was thrown.
            return !failed;
        }
    }

    /**
     * Runs before setup, and only when firmwareData.checkPid is set. An exception here leaves the
     * upgrade method before any transfer or reset.
     */
    protected abstract void checkPid(FwuMonitorInterface fwuProcessModel) throws Exception;

    /**
     * Called from the finally block of both paths, at most twice per upgrade.
     */
    protected abstract void resetScanner() throws Exception;

    /**
     * Runs after the optional PID check and before the file is counted or sent.
     */
    protected abstract void setup(FwuMonitorInterface fwuProcessModel) throws Exception;

    public abstract boolean check_isSupportedBulkTransfer(FwuMonitorInterface fwuProcessModel)  throws Exception;

    /**
     * Called only by the bulk path, once, after every block has been acknowledged. Returning false
     * marks the upgrade as failed.
     */
    public abstract boolean submitTransfer(FwuMonitorInterface fwuProcessModel)  throws Exception;

    /**
     * Receives a single record without a separator in line mode, or a block of NEXT_LINE-separated
     * records in bulk mode. The returned bytes are compared with the ACK, NAK, BEL, CAN and SYN
     * arrays, and null means no reply.
     */
    protected abstract byte[] writeRecord(byte[] data, boolean checkAck, boolean useBulkTransfer, boolean isLogging) throws Exception;
}
