/*
 * Builds argument lists for running the dlrmus firmware tool as a separate process, one method per
 * kind of upgrade. Each method chooses a profile name from the DeviceType and returns null for
 * types it does not handle. It then picks the Windows .exe or the other binary from the os.name
 * property, prefixing sudo off Windows. Finally it appends -a with the profile plus that method's
 * own flags, ending with -f and the firmware path.
 */
package com.belnozo.model.dlrmus;

import com.belnozo.model.device.DeviceType;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Dlrmus {

    /**
     * Both paths are computed once, when the class loads, from the app data path.
     */
    public static final String TOOL_PATH = AppDataProps.get().getAppDataPath() +
        TextUtils.addSeparator("/dlrmus/dlrmus.exe");

    public static final String LINUX_TOOL_PATH = AppDataProps.get().getAppDataPath() +
        TextUtils.addSeparator("/dlrmus/dlrmus");

    private static final String HHS_OEM_PROFILE = "USBHHScanner";
    private static final String FRS_OEM_PROFILE = "USBScanner";
    private static final String FRS_COM_PROFILE = "RS232Scanner";

    /**
     * Only FRS is handled, using the serial profile plus -c with the port; for example, on Windows
     * the result is TOOL_PATH, -a, RS232Scanner, -c, comNumber, -f, firmwarePath. A null type
     * throws NullPointerException.
     */
    public static final List<String> getS37UpgradeScannerCommandByDeviceType(final DeviceType type, final String firmwarePath,
        final String comNumber) {

        String profile = "";
        if (type.equals(DeviceType.FRS)) {
            profile = FRS_COM_PROFILE;

            String toolPath = TOOL_PATH;
            String prefix = "";
            // Any os.name without "Windows", not only Linux, gets the non-.exe tool and sudo.
            if (!System.getProperty("os.name").contains("Windows")) {
                // Linux
                toolPath = LINUX_TOOL_PATH;
                prefix = "sudo";
            }

            List<String> cmd = new ArrayList<>();
            if (!prefix.isEmpty()) cmd.add(prefix);
            cmd.add(toolPath);
            cmd.add("-a");
            cmd.add(profile);
            cmd.add("-c");
            cmd.add(comNumber);
            cmd.add("-f");
            cmd.add(firmwarePath);

            return cmd;
        }

        return null;
    }

    /**
     * FRS maps to USBScanner and HHS to USBHHScanner; off Windows an HHS request gives sudo,
     * LINUX_TOOL_PATH, -a, USBHHScanner, -f, firmwarePath.
     */
    public static final List<String> getDATUpgradeScannerCommandByDeviceType(final DeviceType type, final String firmwarePath) {

        String profile = "";
        if (type.equals(DeviceType.FRS)) {
            profile = FRS_OEM_PROFILE;
        } else if (type.equals(DeviceType.HHS)) {
            profile = HHS_OEM_PROFILE;
        } else {
            return null;
        }

        String toolPath = TOOL_PATH;
        String prefix = "";
        if (!System.getProperty("os.name").contains("Windows")) {
            // Linux
            toolPath = LINUX_TOOL_PATH;
            prefix = "sudo";
        }

        List<String> cmd = new ArrayList<>();
        if (!prefix.isEmpty()) cmd.add(prefix);
        cmd.add(toolPath);
        cmd.add("-a");
        cmd.add(profile);
        cmd.add("-f");
        cmd.add(firmwarePath);

        return cmd;
    }

    /**
     * Same profiles and platform handling as the DAT upgrade, with -F and the top model number
     * placed before -f.
     */
    public static final List<String> getUpdateScannerCommandByTopModelNumber(final DeviceType type, final String topModelNumber,
        final String firmwarePath) {

        String profile = "";
        if (type.equals(DeviceType.FRS)) {
            profile = FRS_OEM_PROFILE;
        } else if (type.equals(DeviceType.HHS)) {
            profile = HHS_OEM_PROFILE;
        } else {
            return null;
        }

        String toolPath = TOOL_PATH;
        String prefix = "";
        if (!System.getProperty("os.name").contains("Windows")) {
            // Linux
            toolPath = LINUX_TOOL_PATH;
            prefix = "sudo";
        }

        List<String> cmd = new ArrayList<>();
        if (!prefix.isEmpty()) cmd.add(prefix);
        cmd.add(toolPath);
        cmd.add("-a");
        cmd.add(profile);
        cmd.add("-F");
        cmd.add(topModelNumber);
        cmd.add("-f");
        cmd.add(firmwarePath);

        return cmd;
    }

}
