/*
 * Runs the device-specific steps of an S37 firmware upgrade for FRS scanners, on top of the
 * UpgradeFirmwareS37 base class. The constructor reads a hardware id byte from the device.
 * checkPid later uses that id to look up the PIDs the firmware may carry. setup asks the device to
 * reclaim its internal drive. writeRecord wraps each S37 line in a single or buffered write
 * command. check_isSupportedBulkTransfer probes buffered writes with the file's first line, and
 * submitTransfer sends the submit command with one retry. All commands go to one DeviceFRS, and
 * developerConfiguration supplies the timeouts and the logging switch.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.configuration.IUpgradeConfiguration;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class is used to upgrade the S37 format firmware for FRS device class
 *
 */
public class UpgradeFirmwareS37FRS extends UpgradeFirmwareS37 {
    private static final String CLASS_NAME = UpgradeFirmwareS37FRS.class.getSimpleName();

    /**
     * Device that every command goes to; it is taken from the DeviceId, or created and bound to it
     * when the DeviceId holds none.
     */
    private DeviceFRS device = null;
    /**
     * Hardware id byte read in the constructor; checkPid uses it as the key into
     * FRSScannerTypes.scannerTypeToPid to find the allowed PIDs.
     */
    private byte hwid;
    /**
     * Supplies the timeouts for record writes, the bulk probe and submit, and can force logging
     * on.
     */
    private IUpgradeConfiguration developerConfiguration = null;

    /**
     * Creates the S37 upgrader for FRS devices and reads the hardware id of the device.
     *
     * @param devId                  Device id structure with all info about device
     * @param firmwareData           the S37 firmware data
     * @param developerConfiguration the developer configuration
     * @throws Exception the exception
     */
    public UpgradeFirmwareS37FRS(DeviceId devId, S37FirmwareData firmwareData, IUpgradeConfiguration developerConfiguration)
            throws Exception {
        super(firmwareData);
        // The cast expects the DeviceId to hold an FRS device or nothing; a null device is
        // replaced below so later commands still have a target.
        device = (DeviceFRS) devId.getDevice();
        if (device == null) {
            device = new DeviceFRS();
            device.setId(devId);
        }
        this.developerConfiguration = developerConfiguration;
        // Reading the id here means hwid is set, or left at 0 on failure, before checkPid can run.
        handleTimeout(device);

    }

    private void handleTimeout(DeviceFRS device) {
        try {
                byte[] response = device.sendReceive(DeviceFRS.READ_VERSION);

                // Only a reply of exactly 56 bytes is accepted, and byte 1 of it is taken as the
                // hardware id.
                if (response == null || response.length != 56) {
                    throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND"));
                }
                hwid = response[1];
        } catch (Exception ex) {
            // Every failure, including the PID-not-found exception thrown above, is only logged,
            // so construction still succeeds and hwid keeps its default of 0.
            Log.info(CLASS_NAME, ex.getMessage());

        }
    }

    @Override
    protected void checkPid(FwuMonitorInterface monitor) throws Exception {
        // A hwid with no entry gives null, which fails the same way as a PID missing from the
        // list.
        String[] expectedPids = FRSScannerTypes.scannerTypeToPid.get(hwid);
        Log.info(CLASS_NAME, "Compare PID => Expected PID: " + Arrays.toString(expectedPids) + ", Received PID: " + firmwareData.pid);

        // The comparison is exact and case sensitive, unlike the one in isBulkTransferAllowed.
        if (expectedPids == null || !Arrays.asList(expectedPids).contains(firmwareData.pid) ) {
            monitor.setMonitor(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"), FwuMonitorInterface.STATUS.FAIL);
            monitor.emit("PID mismatch during S37 FRS upgrade", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"));
        } else {
            //Detect Product type
            if (firmwareData.hhsPassthroughPid != null && firmwareData.hhsPassthroughPid.charAt(1) != '2') {
                // Reached only when a passthrough PID is present and its second character is not
                // '2'; a passthrough PID with '5' in that position fails here, while one with '2'
                // passes.
                monitor.setMonitor(LRes.getString("FIRMWARE_UPDATE_S37_UNKNOWN_PRODUCT_TYPE"), FwuMonitorInterface.STATUS.FAIL);
                monitor.emit("Unknown product type during S37 FRS passthrough upgrade", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_UNKNOWN_PRODUCT_TYPE"));
            }
        }
    }

    @Override
    protected void resetScanner() throws Exception {
        device.resetScanner();
    }

    @Override
    protected void setup(FwuMonitorInterface monitor) throws Exception {
        Log.debug(CLASS_NAME, "Upgrading " + device.getNameAndConn() + " to " + firmwareData.release);

        // reclaim space logic
        monitor.setMonitor(LRes.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM"));
        // The reclaim command gets a 120000 ms timeout, and any reply other than ACK, including
        // null, counts as a skipped reclaim rather than an error.
        byte[] response = device.sendReceive(DeviceFRS.RECLAIM_INTERNALDRIVE, 120000L);
        if (Arrays.equals(response, DeviceFRS.ACK)) {
            monitor.setMonitor(LRes.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM_SUCCESS"), FwuMonitorInterface.STATUS.SUCCESS);
            monitor.emit("S37 sector reclaim successful", SDSPackageStatus.SDS_FIRMWARE_WAITING);
            // After a successful reclaim the method waits 10 s before returning; otherwise it
            // waits only 2 s.
            Thread.sleep(10000);
        }
        else {
            monitor.setMonitor(LRes.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM_SKIP"));
            monitor.emit("S37 sector reclaim skipped", SDSPackageStatus.SDS_FIRMWARE_WAITING);
            Thread.sleep(2000);
        }
    }

    @Override
    protected byte[] writeRecord(byte[] line, boolean extendedTimeout, boolean isBulkTransfer, boolean _isLogging) throws Exception {
        byte[] cmdArray = null;

        if (isBulkTransfer) {
            // Buffered records get the WRITE_RECORD_BUFFERED prefix and single records get
            // WRITE_SINGLE_RECORD; the record bytes follow unchanged.
            cmdArray = ArrayUtils.addAll(DeviceFRS.WRITE_RECORD_BUFFERED, line);
        } else {
            cmdArray = ArrayUtils.addAll(DeviceFRS.WRITE_SINGLE_RECORD, line);
        }
        // The whole command, prefix included, is kept in lastCommand.
        lastCommand = cmdArray;

        // The configuration can only turn logging on; when its setting is false, the caller's
        // value stands.
        if (developerConfiguration.isEnableLogging()) {
            _isLogging = true;
        }
        // extendedTimeout selects the configured final-line timeout instead of the normal record
        // timeout.
        if (extendedTimeout) {
            return device.sendReceive(cmdArray, developerConfiguration.getHDLFinalLineTimeout(), _isLogging);
        } else {
            return device.sendReceive(cmdArray, developerConfiguration.getHDLTimeout(), _isLogging);
        }
    }

    /**
     * Check if bulk transfer is allowed.
     *
     * @return true if bulk transfer is allowed, false otherwise
     */
    public boolean isBulkTransferAllowed() {
        // Gathers the PID lists of seven fixed hardware ids into one array, skipping ids that have
        // no entry.
        String[] curiePids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x47);
        String[] apolloPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x45);
        String[] apolloBPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x46);
        String[] frs99Pids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x41);
        String[] frs96Pids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x40);
        String[] GEMINI_3600iPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x48);
        String[] GEMINI_3700iPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x49);
        String[] allPids = Stream.of(curiePids, apolloPids, apolloBPids, frs99Pids, frs96Pids, GEMINI_3600iPids, GEMINI_3700iPids)
                .filter(pids -> pids != null)
                .flatMap(Arrays::stream)
                .toArray(String[]::new);

        // Matching ignores case. A firmware PID found in any list allows bulk transfer; otherwise
        // false is returned after logging.
        for (String pid : allPids) {
            if (firmwareData.pid.equalsIgnoreCase(pid)) {
                Log.info(CLASS_NAME, "Bulk transfer allowed for PID: " + firmwareData.pid);
                return true;
            }
        }
        Log.info(CLASS_NAME, "Bulk transfer not allowed for PID: " + firmwareData.pid);
        return false;
    }

    /**
     * Check if bulk transfer is supported
     */
    @Override
    public boolean check_isSupportedBulkTransfer(FwuMonitorInterface monitor) {
        boolean isSupported = false;
        String line = "";
        byte[] cmd = null;
        byte[] response = null;
        byte[] cmdArray = null;

        String errorType = "";


        // Probes bulk support by sending the first line of the firmware file, ended with
        // NEXT_LINE, as one buffered record and reading a single reply.
        try (BufferedReader file = new BufferedReader(new FileReader(super.firmwareData.fileS37))){
            // An empty file gives a null line, so getBytes throws and the outer catch reports a
            // file read failure, with the result left false.
            line = file.readLine();
            byte[] lineInBytes = line.getBytes(StandardCharsets.US_ASCII);

            cmd = ArrayUtils.addAll(lineInBytes, DeviceFRS.NEXT_LINE);
            cmdArray = ArrayUtils.addAll(DeviceFRS.WRITE_RECORD_BUFFERED, cmd);

            try {
                response = device.sendReceive(cmdArray, developerConfiguration.getHDLTimeout(), true);

                // Only ACK counts as support; NAK, BEL, CAN, null and any other reply are only
                // named for the log.
                if (Arrays.equals(response, DeviceFRS.ACK)) {
                    isSupported=true;
                    errorType = "ACK";
                } else if (Arrays.equals(response, DeviceFRS.NAK)) {
                    errorType = "NAK";
                } else if (Arrays.equals(response,DeviceFRS.BEL)) {
                    errorType = "BEL";
                } else if (Arrays.equals(response,DeviceFRS.CAN)) {
                    errorType = "CAN";
                } else if(response == null){
                    errorType = "no response";
                } else {
                    errorType = "unknown response";
                }
                if (errorType.equalsIgnoreCase("ACK")){
                    String msg="Bulk Transfer checked --> response: " + errorType + " --> use Bulk transfer";
                    Log.info(CLASS_NAME,msg);
                    monitor.emit(msg, SDSPackageStatus.SDS_FIRMWARE_WAITING);

                }else {
                    Log.info(CLASS_NAME,"Bulk Transfer checked --> response: " + errorType);
                    // Any non-ACK reply marks the monitor as failed, but it is emitted as a
                    // waiting status rather than an error report.
                    monitor.setMonitor("Fail, not support bulk transfer", FwuMonitorInterface.STATUS.FAIL);
                    monitor.emit("Bulk transfer not supported for S37 FRS upgrade", SDSPackageStatus.SDS_FIRMWARE_WAITING);
                }
                }catch (Exception ex){
                // A send failure is reported as a failed check, separately from the file error
                // below, and the result is still false.
                Log.error(CLASS_NAME, ex.getMessage());
                monitor.setMonitor(LRes.getString("FWU_FAIL_CHECK_BULK_TRANSFER"), FwuMonitorInterface.STATUS.FAIL);
                monitor.emit("Failed to check bulk transfer support", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            }

        } catch (Exception e) {
            monitor.setMonitor(LRes.getString("FWU_FAIL_READ_FILE"), FwuMonitorInterface.STATUS.FAIL);
            monitor.emit("Failed to read firmware file", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        }
        return isSupported;
    }

    /**
     * Submit transfer
     */
    @Override
    public boolean submitTransfer(FwuMonitorInterface monitor) {

        boolean complete = false;
        byte[] status = null;
        byte[] sendCmd = DeviceFRS.SUBMIT_TRANSFER_UPDATER;

        // An exception on the first attempt is only logged and emitted; status stays null and is
        // still classified below.
        try {
            //first submit transfer msg ack
            status = device.sendReceive(sendCmd, developerConfiguration.getSubmitUpdaterTimeout());

        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.getMessage());
            monitor.emit("Exception during submit transfer", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        }

       String res = DeviceFRS.getResponseTypeName(status);

            if (res.equalsIgnoreCase("ACK")){
                complete = true;
                return complete;
            } else {
                // After any reply other than ACK, the method waits 5 s and sends the same command
                // once more, with no further retries.
                try {
                    monitor.setMonitor("Received " + res, FwuMonitorInterface.STATUS.FAIL);
                    monitor.setMonitor("Try to submit file to updater again! Please wait ...");
                    Thread.sleep(5000);
                    status = device.sendReceive(sendCmd, developerConfiguration.getSubmitUpdaterTimeout());
                } catch (Exception ex) {
                    Log.info(CLASS_NAME, ex.getMessage());
                    monitor.emit("Exception during retry submit transfer", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                }
                res = DeviceFRS.getResponseTypeName(status);

                // A second non-ACK reply returns false and reports that the device is assumed to
                // be resetting.
                if (res.equalsIgnoreCase("ACK")){
                        complete = true;
                } else {
                    complete = false;
                    monitor.setMonitor("Received " + res, FwuMonitorInterface.STATUS.FAIL);
                    monitor.setMonitor("Status failed to respond, assuming device is resetting.", FwuMonitorInterface.STATUS.FAIL);
                    monitor.emit("Submit transfer failed for S37 FRS upgrade", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);

                }
            }
        return complete;
    }

    /**
     * Shows the warning message dialog.
     *
     * @param message the message
     * @param dialog  the dialog
     */
    public void showErrMessage(String message, JFrame dialog) {

        // The title comes from the dialog itself, so dialog has to be non-null.
        JOptionPane.showMessageDialog(dialog, message, dialog.getTitle(), JOptionPane.WARNING_MESSAGE);
    }

}
