/*
 * Pushes an SWU firmware image to an FRS scanner and waits for the scanner to report the outcome.
 * The constructor binds to the device, reads its version reply and rejects hardware IDs outside
 * the SWU-capable list, so an instance only exists for a supported scanner. upgrade() first calls
 * checkSWU() to confirm the file is a CPIO archive whose sw-description names a supported family.
 * It then sends a start command, streams the file in chunks, sends an empty data command and polls
 * status until success, failure or timeout. Every outcome is reported through the
 * FwuMonitorInterface passed to upgrade(), and the boolean result mirrors the failed flag.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.firmware.configuration.IUpgradeConfiguration;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;

import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.lang.ArrayUtils;

/**
 * Implements support for upgrading SWU firmware file.
 **/
public class UpgradeFirmwareSWU {
    public static final byte ACK = (byte) 0x06; // ACK response
    /**
     * Fixed byte form of a success status reply, accepted alongside the plain ASCII success and
     * idle replies in the status poll.
     */
    private static final byte[] SUCCESS_RESPONSE = new byte[] { 0x53, 0x55, 0x43, 0x43, 0x45, 0x53, 0x53, 0x00 };
    /**
     * Fixed byte form of a failure status reply, accepted alongside the plain ASCII failure
     * replies in the status poll.
     */
    private static final byte[] FAILED_RESPONSE = new byte[] { 0x46, 0x41, 0x49, 0x4c, 0x45, 0x44, 0x00 };

    private IUpgradeConfiguration developerConfiguration;
    protected File firmwareData;
    /**
     * Device link used for every command; it is reused from the DeviceId when one is attached,
     * otherwise created fresh in the constructor.
     */
    private DeviceFRS device = null;
    /**
     * Hardware ID taken from byte 1 of the version reply; it is set once in the constructor and
     * checked against the SWU-capable list.
     */
    private byte hwid;
    private static final String CLASS_NAME = UpgradeFirmwareSWU.class.getSimpleName();

    /**
     * Talks to the device before returning, so construction can fail with an exception instead of
     * yielding an unusable instance.
     */
    public UpgradeFirmwareSWU(final DeviceId devId, final File firmwareData,
            final IUpgradeConfiguration developerConfiguration) throws Exception {
        this.firmwareData = firmwareData;
        this.developerConfiguration = developerConfiguration;

        // When the DeviceId carries no device, a new DeviceFRS is created and given this ID so the
        // version query below still has a target.
        device = (DeviceFRS) devId.getDevice();

        if (device == null) {
            device = new DeviceFRS();
            device.setId(devId);
        }

        // Only a non-null reply of exactly 56 bytes counts as a version reply; anything else, or a
        // hardware ID not in FRSScannerTypes.swuUpdate, throws a SmartException.
        byte[] response = device.sendReceive(DeviceFRS.READ_VERSION);
        if (response != null && response.length == 56) {
            hwid = response[1];
            if (!Arrays.asList(FRSScannerTypes.swuUpdate).contains(hwid)) {
                String errorMsg = LRes.getString("FIRMWARE_UPDATE_SWU_NOT_SUPPORTED");
                throw new SmartException(errorMsg);
            }
        } else {
            String errorMsg = LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND");
            throw new SmartException(errorMsg);
        }
    }

    public boolean upgrade(FwuMonitorInterface monitor) throws Exception {
        // Validation runs before any command reaches the device, so a bad archive leaves the
        // scanner untouched.
        if (checkSWU(monitor) == false) {
            monitor.emit("SWU validation failed",
                         SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            return false;
        } else {
            monitor.emit("SWU validation successful, beginning update",
                         SDSPackageStatus.SDS_FIRMWARE_WAITING);
        }

        // Send start command to device
        byte[] beginCmd = ArrayUtils.addAll(DeviceFRS.SOFTWARE_UPDATE_START, new byte[] { 0 });
        // The start command is the SOFTWARE_UPDATE_START prefix plus one zero byte; only an exact
        // ACK reply lets the transfer begin.
        byte[] response = device.sendReceive(beginCmd,
                developerConfiguration.getHDLTimeout());
        if (!Arrays.equals(response, DeviceFRS.ACK)) {
            String errorMsg = LRes.getString("FIRMWARE_UPDATE_SWU_FAILED_START");
            monitor.setMonitor(errorMsg, FwuMonitorInterface.STATUS.FAIL);
            monitor.emit(errorMsg,
                         SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            return false;
        }

        // Send file data to device
        long previousPercent = -1;
        boolean failed = false;
        boolean coreUpdateComplete = false;
        String errorType = "";
        int bytesRead = 0;
        // Chunk size in bytes. The value also appears in the failure message, so after a short
        // final read it reports the shortened size.
        int dataSize = 100000;
        long dataWritten = 0;
        byte[] data;
        byte[] sendCmd = null;
        // Total file size used as the progress denominator; division happens only after a
        // successful read, so an empty file never reaches it.
        final long totalLength = firmwareData.length();
        boolean isLogging = developerConfiguration.isEnableLogging();
        monitor.setMonitor("Upgrading...");

        try (FileInputStream firmwareStream = new FileInputStream(firmwareData)) {
            data = new byte[dataSize];
            // Reading stops at end of file or once a reply has marked the transfer failed; the
            // read happens before the flag test, so the chunk read in that last test is never
            // sent.
            while (((bytesRead = firmwareStream.read(data)) != -1) && !failed) {
                // A short read, normally the last chunk, shrinks the buffer so no stale bytes from
                // the previous chunk are appended to the command. For example, a 250000-byte file
                // sends 100000, 100000, then 50000 bytes.
                if (bytesRead < dataSize) {
                    data = Arrays.copyOfRange(data, 0, bytesRead);
                    dataSize = bytesRead;
                }

                // Each chunk is framed by prepending the SEND_DATA prefix and must be answered by
                // ACK within the HDL timeout.
                sendCmd = ArrayUtils.addAll(DeviceFRS.SOFTWARE_UPDATE_SEND_DATA, data);
                response = device.sendReceive(sendCmd,
                        developerConfiguration.getHDLTimeout(), isLogging);

                // Counted before the reply is checked, so dataWritten includes the chunk that
                // failed, and that total is what the failure message reports.
                dataWritten += bytesRead;

                // Handle response
                if (Arrays.equals(response, DeviceFRS.ACK)) {
                    // do nothing: success
                } else if (Arrays.equals(response, DeviceFRS.NAK)) {
                    failed = true;
                    errorType = "NAK";
                    monitor.emit("SWU upgrade failed: NAK response from device",
                                 SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                } else if (Arrays.equals(response, DeviceFRS.BEL)) {
                    failed = true;
                    errorType = "BEL";
                    monitor.emit("SWU upgrade failed: BEL response from device",
                                 SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                } else if (Arrays.equals(response, DeviceFRS.CAN)) {
                    failed = true;
                    errorType = "CAN";
                    monitor.emit("SWU upgrade failed: CAN response from device",
                                 SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                } else if (Arrays.equals(response, DeviceFRS.SYN)) {
                    failed = true;
                    errorType = "SYN";
                    monitor.emit("SWU upgrade failed: SYN response from device",
                                 SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                } else if (response == null) {
                    failed = true;
                    errorType = "no response";
                    monitor.emit("SWU upgrade failed: no response from device",
                                 SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                } else {
                    // Any reply other than ACK, including null, stops the transfer; errorType
                    // names the reply for the final failure message.
                    failed = true;
                    errorType = "unknown response";
                    monitor.emit("SWU upgrade failed: unknown response from device",
                                 SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                }

                // Set progress display
                final long percent = dataWritten * 100 / totalLength;
                // Progress updates only when the whole-number percentage rises; with 250000 bytes
                // the three chunks give 40, 80 and 100.
                if (percent > previousPercent) {
                    previousPercent = percent;

                    Object[] objPercent = { percent };
                    monitor.setLoader((int) percent);
                    monitor.setTabPercentage((int)(percent));
                }
            }

            if (!failed) {
                // Marks that all data was delivered, which switches the failure message to the
                // status-phase text if verification later fails.
                coreUpdateComplete = true;

                monitor.emit("SWU firmware data sent successfully, verifying status, please wait!",
                             SDSPackageStatus.SDS_FIRMWARE_WAITING);

                // Send an empty data command to end the transfer
                sendCmd = DeviceFRS.SOFTWARE_UPDATE_SEND_DATA;
                // The reply to the empty terminator is not checked; the outcome is read from the
                // status poll instead.
                response = device.sendReceive(sendCmd,
                        developerConfiguration.getHDLFinalLineTimeout(), isLogging);

                long startTime = System.currentTimeMillis();
                // Status wait time in milliseconds
                final int verifyStatusTime = developerConfiguration.getVerifyStatusTime();
                boolean complete = false;
                // Polls about once per second for up to verifyStatusTime milliseconds; leaving by
                // timeout keeps complete false, which marks the update failed.
                while ((System.currentTimeMillis() - startTime) <= verifyStatusTime) {

                    // Remaining whole seconds for display; for example, a 60000 ms limit with
                    // 15500 ms elapsed gives 44500 / 1000 = 44.
                    final long timeLeft = (verifyStatusTime
                            - (System.currentTimeMillis() - startTime)) / 1000;
                    MessageFormat mfWait = new MessageFormat(LRes.getString("FIRMWARE_UPDATE_SWU_STATUS_WAIT"));
                    Object[] objWait = { timeLeft };
                    String waitMessage = mfWait.format(objWait);

                    // Show the remaining wait time
                    monitor.setMonitor(
                        waitMessage,
                        FwuMonitorInterface.STATUS.PENDING, false);

                    // Send status command
                    byte[] status = null;
                    try {
                        sendCmd = DeviceFRS.SOFTWARE_UPDATE_STATUS;
                        status = device.sendReceive(sendCmd, developerConfiguration
                                .getHDLFinalLineTimeout(), isLogging);
                    } catch (IOException ex) {
                        // An IOException leaves status null, so the null branch below then ends
                        // the wait as complete.
                        Log.debug(CLASS_NAME,
                                "Failed to send to device, assuming device is resetting.");
                        String resetMsg = "Failed to send to device, assuming device is resetting.";
                        monitor.setMonitor(resetMsg, FwuMonitorInterface.STATUS.FAIL);
                        monitor.emit(resetMsg,
                                     SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    }

                    // A silent device is read as rebooting into the new firmware, so this path
                    // counts as success rather than failure.
                    if (status == null) {
                        complete = true; // assume success or no-longer-relevant process
                        Log.debug(CLASS_NAME,
                                "Status failed to respond, assuming device is resetting.");
                        String statusFailMsg = "Status failed to respond, assuming device is resetting.";
                        monitor.setMonitor(statusFailMsg, FwuMonitorInterface.STATUS.FAIL);
                        monitor.emit(statusFailMsg,
                                     SDSPackageStatus.SDS_FIRMWARE_WAITING);
                        break;
                    }

                    Log.debug(CLASS_NAME,
                            String.format(" --> Status: %s", Arrays.toString(status)));

                    // Handle response
                    if (Arrays.equals(status, "SUCCESS".getBytes(StandardCharsets.US_ASCII))
                            || Arrays.equals(status, "IDLE".getBytes(StandardCharsets.US_ASCII))
                            || Arrays.equals(status, SUCCESS_RESPONSE)) {
                        complete = true;
                        break; // Either update is successful or no longer relevant, pass
                    } else if (Arrays.equals(status, "FAILURE".getBytes(StandardCharsets.US_ASCII))
                            || Arrays.equals(status, "FAILED".getBytes(StandardCharsets.US_ASCII))
                            || Arrays.equals(status, FAILED_RESPONSE)) {
                        // Failure replies leave complete false, so the check after the loop turns
                        // this into failed.
                        Log.debug(CLASS_NAME, "Update failed.");
                        monitor.setMonitor("Update failed.", FwuMonitorInterface.STATUS.FAIL);
                        break; // Failed, fail
                    } else {
                        // Any other reply, such as an in-progress status, waits a second and polls
                        // again; an interrupt here lands in the outer catch as a failure.
                        Thread.sleep(1000);
                        // else keep waiting for result
                    }
                }

                if (!complete) { failed = true; }
            }
        } catch (Throwable e) {
            // Fail if our logic fails for some reason (i.e. file read error, device issue, etc...)
            e.printStackTrace();
            // Catching Throwable means any error, including one during status polling, becomes a
            // false return instead of propagating to the caller.
            Log.debug(CLASS_NAME, e.getMessage());
            errorType = "error";
            failed = true;
            monitor.emit("SWU upgrade exception: " + e.getMessage(),
                         SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        } finally {
            // The finally block reports failure once, whichever path set failed: a bad reply, a
            // timeout, a failed status or an exception.
            if (failed) {
                // Handle failure case, record failure message and last command sent, if relevant
                String errorMessage;
                // Failures after the data was fully sent use a fixed status message; earlier ones
                // format errorType, dataSize and dataWritten into the update message.
                if (coreUpdateComplete) {
                    errorMessage = LRes.getString("FIRMWARE_UPDATE_SWU_FAILED_STATUS");
                } else {
                    MessageFormat mfErr = new MessageFormat(
                            LRes.getString("FIRMWARE_UPDATE_SWU_FAILED_UPDATE"));
                    Object[] objErr = { errorType, dataSize, dataWritten };
                    errorMessage = mfErr.format(objErr);
                }
                monitor.setMonitor(errorMessage,
                                   FwuMonitorInterface.STATUS.FAIL);
                monitor.emit(errorMessage,
                             SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                Log.debug(CLASS_NAME, errorMessage);
                // sendCmd holds the last command built, either a data chunk or a status request,
                // and stays null only if the failure came before the first chunk was framed.
                if (sendCmd != null) {
                    Log.debug(CLASS_NAME,
                              "Last message sent: " + HexUtil.byteArrayToHexString(sendCmd));
                }
            }
        }

        // True only when no reply, timeout or exception has set failed.
        return !failed;
    }

    /**
     * Opens the firmware file as a CPIO archive, collects the text of every sw-description entry,
     * and accepts the file only if that text names fresco, apollo or gemini. Read errors and a
     * missing entry both return false after reporting through the monitor.
     */
    private boolean checkSWU(FwuMonitorInterface monitor) throws Exception {
        String swDescription = "";
        try (InputStream inputStream = new FileInputStream(firmwareData);
             CpioArchiveInputStream cpioInputStream = new CpioArchiveInputStream(inputStream))
        {
            CpioArchiveEntry entry;
            StringBuilder sb = new StringBuilder();
            byte[] data = new byte[1024];
            entry = cpioInputStream.getNextCPIOEntry();
            while (entry != null) {
                if(entry.getName().equals("sw-description") && !entry.isDirectory()) {
                    int n = 0;
                    // The CPIO stream limits reads to the current entry and returns a negative
                    // count at its end, so only sw-description bytes are appended.
                    while ((n = cpioInputStream.read(data, 0, 1024)) >= 0) {
                        sb.append(new String(data, 0, n));
                    }
                }
                entry = cpioInputStream.getNextCPIOEntry();
            }
            // Remove all the white spaces from the sw-description file.
            swDescription = sb.toString().replaceAll("\\s+", "");
        } catch(Throwable e) {
            Log.debug(CLASS_NAME, e.getMessage());
            String validationError = LRes.getString("FIRMWARE_UPDATE_SWU_VALIDATION_FAIL");
            monitor.setMonitor(validationError, FwuMonitorInterface.STATUS.FAIL);
            monitor.emit(validationError + ": " + e.getMessage(),
                         SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            // Any archive error, including a file that is not a CPIO archive, ends validation here
            // with false rather than an exception.
            return false;
        }
        // Check that the sw-description file names one of the supported scanner families
        if (swDescription.contains("fresco={") ||
            swDescription.contains("apollo={") ||
            swDescription.contains("gemini={")) {
            return true;
        } else {
            Log.debug(CLASS_NAME,"\"fresco={\" not present in SWU sw-description file.");
            String validationError = LRes.getString("FIRMWARE_UPDATE_SWU_VALIDATION_FAIL");
            Log.debug(CLASS_NAME,validationError);
            monitor.setMonitor(validationError, FwuMonitorInterface.STATUS.FAIL);
            monitor.emit("SWU validation failed: fresco/apollo/gemini not found in sw-description",
                         SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            return false;
        }
    }
}
