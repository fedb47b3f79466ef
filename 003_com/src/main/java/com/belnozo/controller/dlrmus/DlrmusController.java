/*
 * Runs the outside dlrmus firmware tool with the command line that Dlrmus builds for the device
 * type (DAT through USB, S37 through a COM port), hands every output line of the tool to the
 * monitor and reports whether the tool ended with 0.
 */
package com.belnozo.controller.dlrmus;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.dlrmus.Dlrmus;
import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

import legacy.smart.util.FwuMonitorInterface;

public class DlrmusController {
    private static final String CLASS_NAME = DlrmusController.class.getSimpleName();

    /**
     * DAT firmware to a USB-OEM device. The tool addresses the device through the top model number
     * when the device has one, else through its type. The OEM devices detected before are logged
     * so the run can be traced.
     */
    public boolean upgradeDAT(DeviceId deviceId, String firmwarePath, FwuMonitorInterface monitor,
            LinkedHashMap<String, DeviceId> detectedOEMs) throws Exception {
        if (deviceId == null) {
            return false;
        }
        if (detectedOEMs != null) {
            Log.info(CLASS_NAME, "detected OEM devices: " + detectedOEMs.keySet());
        }
        String top = deviceId.getTopModelNumber();
        List<String> cmd = top != null && !top.isEmpty()
                ? Dlrmus.getUpdateScannerCommandByTopModelNumber(deviceId.getDeviceType(), top, firmwarePath)
                : Dlrmus.getDATUpgradeScannerCommandByDeviceType(deviceId.getDeviceType(), firmwarePath);
        return run(cmd, monitor);
    }

    /** S37 firmware through a COM port (an FRS in host mode). */
    public boolean upgradeS37(DeviceId deviceId, String firmwarePath, FwuMonitorInterface monitor, int comNumber)
            throws Exception {
        if (deviceId == null) {
            return false;
        }
        List<String> cmd = Dlrmus.getS37UpgradeScannerCommandByDeviceType(deviceId.getDeviceType(), firmwarePath,
                String.valueOf(comNumber));
        return run(cmd, monitor);
    }

    private boolean run(List<String> cmd, FwuMonitorInterface monitor) throws Exception {
        if (cmd == null) {
            if (monitor != null) {
                monitor.setMonitor("dlrmus: device type not supported", FwuMonitorInterface.STATUS.FAIL);
            }
            return false;
        }
        Log.info(CLASS_NAME, "run " + cmd);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Log.info(CLASS_NAME, line);
                if (monitor != null) {
                    monitor.setMonitor(line);
                }
            }
        }
        int rc = p.waitFor();
        Log.info(CLASS_NAME, "dlrmus ended with " + rc);
        if (monitor != null) {
            monitor.setMonitor("dlrmus: " + rc, rc == 0 ? FwuMonitorInterface.STATUS.SUCCESS : FwuMonitorInterface.STATUS.FAIL);
        }
        return rc == 0;
    }
}
