/*
 * Runs the device-specific steps of an S37 firmware upgrade for HHS devices, on top of the
 * UpgradeFirmwareS37 base class. checkPid reads the device's software id in config mode and
 * compares it with the firmware's hhsSwid. setup and resetScanner send single-character commands.
 * writeRecord sends each record ended with a carriage return, using fixed 60000 ms timeouts. Bulk
 * transfer and submit are not used, and both always return false.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.configuration.IUpgradeConfiguration;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class upgrades the S37 format firmware file for the HHS device class
 *
 */
public class UpgradeFirmwareS37HHS extends UpgradeFirmwareS37 {
    private static final String CLASS_NAME = UpgradeFirmwareS37HHS.class.getSimpleName();

    /**
     * Device that every command goes to; it is taken from the DeviceId, or created and bound to it
     * when the DeviceId holds none.
     */
    private DeviceMuseo device = null;
    /**
     * Only its logging switch is used; record timeouts come from the inherited fields set in the
     * constructor.
     */
    private IUpgradeConfiguration developerConfiguration = null;

    /**
     * Creates the S37 upgrader for HHS devices.
     *
     * @param devId                  Device id structure with all info about device
     * @param firmwareData           the S37 firmware data
     * @param developerConfiguration the developer configuration
     */
    public UpgradeFirmwareS37HHS(DeviceId devId, S37FirmwareData firmwareData, IUpgradeConfiguration developerConfiguration) {
        super(firmwareData);
        device = (DeviceMuseo) devId.getDevice();
        if (device == null) {
            device = new DeviceMuseo();
            device.setId(devId);
        }
        this.developerConfiguration = developerConfiguration;
        // These inherited timeouts are set to 60000 ms, and writeRecord uses them in place of any
        // configured timeouts.
        HDLTimeout = 60000L;
        HDLFinalLineTimeout = 60000L;
    }

    @Override
    protected void checkPid(FwuMonitorInterface monitor) throws Exception {
        // Config mode is entered before the query and left on both the success path and the
        // failure path.
        device.enterConfig();

        try {
            String response = device.sendReceive("$yD");
            Log.info(CLASS_NAME, "Compare PID => Expected PID: " + firmwareData.hhsSwid + ", Received PID: "
                    + (response != null && response.length() > 2 ? response.substring(2) : response));
            // The reply must be longer than two characters. The first two are dropped and the rest
            // is the PID, so a reply "ab1234" gives "1234".
            if (response == null || response.length() <= 2) {
                monitor.setMonitor(LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND"), FwuMonitorInterface.STATUS.FAIL);
                monitor.emit("PID not found during S37 HHS upgrade", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND"));
            } else {
                String pid = response.substring(2);
                // The PID must equal hhsSwid exactly, and a missing hhsSwid always fails.
                if (firmwareData.hhsSwid == null || !pid.contentEquals(firmwareData.hhsSwid)) {
                    monitor.setMonitor(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"), FwuMonitorInterface.STATUS.FAIL);
                    monitor.emit("PID mismatch during S37 HHS upgrade", SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                    throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"));
                }
            }
            device.exitConfigLight();
        } catch (Exception e) {
            // Leaving config mode before rethrowing keeps a failed check from leaving the device
            // in config mode.
            device.exitConfigLight();

            throw e;
        }
    }

    @Override
    protected void resetScanner() throws Exception {
        device.send("R");
    }

    @Override
    protected void setup(FwuMonitorInterface monitor) throws Exception {
        Log.debug(CLASS_NAME, "Upgrading " + device.getNameAndConn() + " to " + firmwareData.release);
        // Unlike the FRS upgrader, setup has no reclaim step and no wait.
        device.send("D");
    }

    @Override
    protected byte[] writeRecord(byte[] line, boolean extendedTimeout, boolean isBulkTransfer, boolean _isLogging) throws Exception {
        // Each record is ended with a carriage return and has no command prefix; isBulkTransfer is
        // ignored.
        byte[] cmdArray = ArrayUtils.addAll(line, new byte[]{0x0D});
        lastCommand = cmdArray;

        // The configuration can only turn logging on; when its setting is false, the caller's
        // value stands.
        if (developerConfiguration.isEnableLogging()) {
            _isLogging = true;
        }

        if (extendedTimeout) {
            return device.sendReceive(cmdArray, HDLFinalLineTimeout, _isLogging);
        } else {
            return device.sendReceive(cmdArray, HDLTimeout, _isLogging);
        }
    }

    @Override
    public boolean check_isSupportedBulkTransfer(FwuMonitorInterface monitor) throws Exception {
        // HHS never uses bulk transfer, so the probe sends nothing and always reports no support.
        return false;
    }

    @Override
    public boolean submitTransfer(FwuMonitorInterface monitor) throws Exception {
        // No submit command is sent, and the result is always false.
        return false;
    }

}
