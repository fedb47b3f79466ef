/*
 * Finds USB serial ports whose vendor id equals DATALOGIC_VID, tags each one as service, host or
 * unknown from its interface number, and turns a filter setting into the set of port names to
 * block. enumerateUsbPorts picks a platform reader from the OS name. The Windows reader runs
 * PowerShell and feeds each table row to parseWindowsPsLine, while the Linux reader runs a udevadm
 * shell loop and builds each device from its property lines. Both readers map a port name to a
 * UsbPortInfo and share classifyConnectionType. Callers pass the map from enumerateUsbPorts to
 * buildPreventedPortsList, which returns the names whose type is not allowed.
 */
package com.belnozo.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Checks if the pc has allowed/forbidden ports
 */
public class UsbDeviceFilter {
    private static final String CLASS_NAME = UsbDeviceFilter.class.getSimpleName();
    /**
     * Vendor id kept as four hex digits; both readers compare it ignoring case, so a lowercase
     * "05f9" from udev also matches.
     */
    private static final String DATALOGIC_VID = "05F9";

    private static final String WINDOWS = "windows";
    private static final String LINUX = "linux";

    /**
     * Returns WINDOWS when the lowercased os.name contains "win" (for example "Windows 11"), LINUX
     * when it contains "linux", and "unknown" otherwise; enumerateUsbPorts treats "unknown" as no
     * ports.
     */
    private static String getOSType() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return WINDOWS;
        } else if (os.contains("linux")) {
            return LINUX;
        }
        return "unknown";
    }

    /**
     * Any exception from the platform reader is logged and an empty map is returned, so a caller
     * sees the same result for "no ports" and "enumeration failed". Keys are port names such as
     * "COM5".
     */
    public static Map<String, UsbPortInfo> enumerateUsbPorts() {
        Map<String, UsbPortInfo> ports = new HashMap<>();
        String osType = getOSType();

        try {
            if (WINDOWS.equals(osType)) {
                ports.putAll(enumerateWindowsUsbPorts());
            } else if (LINUX.equals(osType)) {
                ports.putAll(enumerateLinuxUsbPorts());
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[USB FILTER] Error enumerating USB ports: {} " + e.getMessage());
            return new HashMap<>();
        }

        return ports;
    }

    /**
     * Throws when PowerShell cannot start, when reading fails or when it exits non-zero; rows
     * already parsed are then dropped, because the exception leaves before the return.
     */
    private static Map<String, UsbPortInfo> enumerateWindowsUsbPorts() throws Exception {
        Map<String, UsbPortInfo> ports = new HashMap<>();

        // Lists present USB serial ports with their FriendlyName, InstanceId and VID
        String psCommand = "Get-PnpDevice -Class Ports -Status OK | " +
                "Where-Object {$_.InstanceId -like 'USB\\*' -and $_.Present} | " +
                "Select-Object FriendlyName, InstanceId, " +
                "@{N='VID';E={$_.InstanceId | Select-String -Pattern 'VID_([0-9A-F]{4})' | ForEach-Object {$_.Matches[0].Groups[1].Value}}}";

        // Pass the command as separate arguments
        List<String> command = new ArrayList<>();
        // ProcessBuilder starts powershell directly with no shell in between, so the whole script
        // travels as the single argument after -Command; -NoProfile keeps profile scripts from
        // adding output to the table.
        command.add("powershell");
        command.add("-NoProfile");
        command.add("-Command");
        command.add(psCommand);

        ProcessBuilder pb = new ProcessBuilder(command);
        // Error text is merged into the same stream, so any message lines go through the row
        // filter below and are dropped unless they follow the header and contain "USB\VID_".
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;

            // Rows count only after the FriendlyName header or its dashed underline has been seen,
            // which keeps any text printed before the table out of the parser.
            boolean headerSkipped = false;
            int lineCount = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                // Skip header lines
                if (line.startsWith("FriendlyName") || line.startsWith("------------")) {
                    headerSkipped = true;
                    continue;
                }

                if (headerSkipped) {
                    UsbPortInfo portInfo = parseWindowsPsLine(line);
                    if (portInfo != null) {
                        ports.put(portInfo.getPortName(), portInfo);
                    }
                }
            }

            // Output is read to the end before waitFor, so the child cannot stall on a full output
            // pipe while this thread waits for it to exit.
            reader.close();
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                throw new Exception("PowerShell command failed with exit code: " + exitCode);
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[USB FILTER WIN] Error executing PowerShell: {} " + e.getMessage());
            throw e;
        }

        return ports;
    }

    /**
     * Splits one table row by position: the text before "USB\VID_" is the friendly name, the text
     * from there to the last space is the instance id, and the last word is the VID column.
     * Example: "USB Serial Device (COM5)   USB\VID_05F9&PID_xxxx&MI_00\x   05F9" gives port
     * "COM5", vid "05F9" and type SERVICE. Returns null for a row with no COM name, with another
     * vendor, or that fails to parse.
     */
    private static UsbPortInfo parseWindowsPsLine(String line) {
        try {
            // Format: "<FriendlyName> (COMn)   USB\VID_xxxx&PID_xxxx&MI_xx\...   <VID>"

            String trimmedLine = line.trim();

            // Find where "USB\" begins
            int usbStart = trimmedLine.indexOf("USB\\VID_");
            if (usbStart == -1) return null;

            // Take everything before "USB\" as FriendlyName
            String friendlyName = trimmedLine.substring(0, usbStart).trim();

            // Find the last space, separating the VID column
            int lastSpace = trimmedLine.lastIndexOf(' ');
            // An empty VID cell leaves the instance id as the last word, so the last space falls
            // before usbStart and the row is skipped.
            if (lastSpace == -1 || lastSpace <= usbStart) return null;

            // InstanceId is everything between USB\ and the last space
            String instanceId = trimmedLine.substring(usbStart, lastSpace).trim();

            // VID is the part after the last space
            String vid = trimmedLine.substring(lastSpace + 1).trim();

            // Extract COM port from FriendlyName
            String comPort = null;
            // The port name is the text inside the first "(COM...)" group without the brackets,
            // e.g. "COM5" from "USB Serial Device (COM5)".
            int comStart = friendlyName.indexOf("(COM");
            if (comStart != -1) {
                int comEnd = friendlyName.indexOf(")", comStart);
                if (comEnd != -1) {
                    comPort = friendlyName.substring(comStart + 1, comEnd);
                }
            }

            // If we don't have COM or VID it is not for us so return a null
            if (comPort == null || vid == null || !vid.equalsIgnoreCase(DATALOGIC_VID))
                return null;

            // Determine the connection type
            UsbPortInfo.ConnectionType type = classifyConnectionType(instanceId);

            return new UsbPortInfo(comPort, vid, instanceId, type);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists the /dev/ttyACM* and /dev/ttyUSB* nodes and prints each node's DEVNAME, ID_VENDOR_ID
     * and ID_USB_INTERFACE_NUM udev properties followed by a "---" line. The loop below collects
     * properties up to each "---" and then stores the device. Port names here are full device
     * paths such as "/dev/ttyACM0".
     */
    private static Map<String, UsbPortInfo> enumerateLinuxUsbPorts() throws Exception {
        Map<String, UsbPortInfo> ports = new HashMap<>();

        String shellCommand = "ls /dev/ttyACM* /dev/ttyUSB* 2>/dev/null | " +
                "while read d; do " +
                "udevadm info --query=property --name=$d 2>/dev/null | " +
                "grep -E 'DEVNAME|ID_VENDOR_ID|ID_USB_INTERFACE_NUM'; " +
                "echo '---'; " +
                "done";

        // Pass the shell command as separate arguments
        List<String> command = new ArrayList<>();
        command.add("sh");
        command.add("-c");
        command.add(shellCommand);

        ProcessBuilder pb = new ProcessBuilder(command);
        // The script already sends errors from ls and udevadm to /dev/null; any other merged error
        // text matches none of the property prefixes and is ignored.
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            // These three hold the device being collected. They are cleared at every "---", so
            // properties from one node never carry over to the next.
            String currentDevName = null;
            String currentVid = null;
            String currentInstanceId = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.equals("---")) {
                    // end of device, save if it is a Datalogic device
                    if (currentDevName != null && currentVid != null &&
                            currentVid.equalsIgnoreCase(DATALOGIC_VID)) {

                        UsbPortInfo.ConnectionType type = classifyConnectionType(currentInstanceId);
                        UsbPortInfo portInfo = new UsbPortInfo(
                                currentDevName, currentVid, currentInstanceId, type);
                        ports.put(currentDevName, portInfo);
                    }

                    // reset per la prossima porta
                    currentDevName = null;
                    currentVid = null;
                    currentInstanceId = null;
                    continue;
                }

                // Parsing of udevadm attributes
                if (line.startsWith("DEVNAME=")) {
                    currentDevName = line.substring("DEVNAME=".length());
                } else if (line.startsWith("ID_VENDOR_ID=")) {
                    currentVid = line.substring("ID_VENDOR_ID=".length());
                } else if (line.startsWith("ID_USB_INTERFACE_NUM=")) {
                    String ifNum = line.substring("ID_USB_INTERFACE_NUM=".length());
                    // Convert interface number to format like Windows MI_00, MI_02
                    currentInstanceId = "MI_" + String.format("%02d", Integer.parseInt(ifNum));
                }
            }

            reader.close();
            process.waitFor();

        } catch (Exception e) {
            Log.error(CLASS_NAME, "[USB FILTER LINUX] Error executing udevadm: {} " + e.getMessage());
            throw e;
        }

        return ports;
    }

    /**
     * MI_02 is checked first, so an id containing both patterns counts as HOST; null, or an id
     * with neither, gives UNKNOWN. OEM is never returned here.
     */
    private static UsbPortInfo.ConnectionType classifyConnectionType(String instanceId) {
        if (instanceId == null) {
            return UsbPortInfo.ConnectionType.UNKNOWN;
        }

        if (instanceId.contains("MI_02")) {
            return UsbPortInfo.ConnectionType.HOST;
        } else if (instanceId.contains("MI_00")) {
            return UsbPortInfo.ConnectionType.SERVICE;
        }

        return UsbPortInfo.ConnectionType.UNKNOWN;
    }

    /**
     * Returns the port names to block. Null or "All" in any case blocks nothing. Otherwise the
     * comma-separated tokens Service, Host and OEM, matched ignoring case and surrounding spaces,
     * form the allowed set, and other tokens are ignored. Example: filter "Service" with COM5
     * SERVICE, COM6 HOST and COM7 UNKNOWN returns {COM6}.
     */
    public static Set<String> buildPreventedPortsList(String filterConfig, Map<String, UsbPortInfo> usbPorts) {
        Set<String> preventedPorts = new HashSet<>();

        if (filterConfig == null || "All".equalsIgnoreCase(filterConfig)) {
            return preventedPorts; // No filtering
        }

        Set<UsbPortInfo.ConnectionType> allowedTypes = new HashSet<>();
        // An empty string, or a list of only unknown tokens, leaves allowedTypes empty, so every
        // SERVICE or HOST port gets blocked.
        String[] parts = filterConfig.split(",");
        for (String part : parts) {
            part = part.trim();
            if ("Service".equalsIgnoreCase(part)) {
                allowedTypes.add(UsbPortInfo.ConnectionType.SERVICE);
            } else if ("Host".equalsIgnoreCase(part)) {
                allowedTypes.add(UsbPortInfo.ConnectionType.HOST);
            } else if ("OEM".equalsIgnoreCase(part)) {
                allowedTypes.add(UsbPortInfo.ConnectionType.OEM);
            }
        }

        for (Map.Entry<String, UsbPortInfo> entry : usbPorts.entrySet()) {
            UsbPortInfo portInfo = entry.getValue();

            // UNKNOWN ports are never added, whatever the filter says.
            if (!allowedTypes.contains(portInfo.getType()) &&
                    portInfo.getType() != UsbPortInfo.ConnectionType.UNKNOWN) {
                preventedPorts.add(portInfo.getPortName());
                Log.info(CLASS_NAME, "[USB FILTER] Port {} type={} prevented by filter={} " + portInfo.getPortName() + " " + portInfo.getType() + " " + filterConfig);
            }
        }

        return preventedPorts;
    }
}
