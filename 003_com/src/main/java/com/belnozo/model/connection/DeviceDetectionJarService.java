/*
 * Runs a separate device-detection JAR as a child process and turns its output into DeviceId
 * objects. detectDevicesUsingJar builds the command line with buildJarCommand, then reads the
 * process output line by line. Device JSON lines are hand-parsed into SerialDeviceData and
 * converted to DeviceId as soon as they arrive, and marker lines refresh the static HHRSocket
 * maps. Running processes are kept in a shared, lock-guarded list, so terminateAllJarProcesses on
 * another thread can kill a detection that is still in progress. getInstance hands out the single
 * shared instance.
 */
package com.belnozo.model.connection;

import com.belnozo.controller.detection.OEMDetectionController;
import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;
import com.belnozo.model.oem.OemDTO;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.ARes;

import org.hid4java.HidDevice;

/**
 * Lazily created singleton; every caller shares one activeJarProcesses list, so concurrent
 * detections and termination requests all see the same set of child processes.
 */
public class DeviceDetectionJarService {

    /**
     * Set once by getInstance under the class lock and never reset.
     */
    private static DeviceDetectionJarService instance;
    /**
     * Guarded by synchronizing on the list itself. A process is added right after start and
     * removed in the finally block of detectDevicesUsingJar, or cleared in bulk by
     * terminateAllJarProcesses.
     */
    private final List<Process> activeJarProcesses = new ArrayList<>();
    private static final String CLASS_NAME = DeviceDetectionJarService.class.getSimpleName();
    private DeviceDetectionJarService() {
    }
    /**
     * Synchronized so two threads racing on the first call cannot create two instances with
     * separate process lists.
     */
    public static synchronized DeviceDetectionJarService getInstance() {
        if (instance == null) {
            instance = new DeviceDetectionJarService();
        }
        return instance;
    }
    /**
     * Blocks until the child process closes its output, and returns the devices keyed by port
     * name. Each device is also pushed to deviceCallback as soon as its JSON line is parsed, on
     * the calling thread and before the process exits. Any failure, including a missing JAR from
     * buildJarCommand, is logged and yields whatever was collected so far, possibly an empty map.
     * A later line with the same portName replaces the earlier value but keeps the key's original
     * insertion position.
     */
    public LinkedHashMap<String, DeviceId> detectDevicesUsingJar(List<String> specificPorts,
                                                                 Consumer<DeviceId> deviceCallback,
                                                                 boolean enableEthernet,
                                                                 boolean enableOEM, List<String> mConnectionsInFWU) {
        LinkedHashMap<String, DeviceId> detectedDevices = new LinkedHashMap<>();
        Process jarProcess = null;
        try {
            List<String> command = buildJarCommand(specificPorts, enableEthernet, enableOEM, mConnectionsInFWU);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // The working directory is the application directory, the same base buildJarCommand
            // uses to locate the JAR and the bundled JRE.
            processBuilder.directory(new File(System.getProperty("user.dir")));
            // Stderr is merged into stdout, so error text from the child is logged and checked
            // against the same markers as normal output. A single reader is then enough to keep
            // the child from blocking on a full pipe.
            processBuilder.redirectErrorStream(true);

            // Starting can throw, for example when the resolved java executable cannot be run.
            // jarProcess then stays null, so the catch and finally skip the cleanup.
            jarProcess = processBuilder.start();

            // Track the process for cleanup
            synchronized (activeJarProcesses) {
                activeJarProcesses.add(jarProcess);
            }

            // Keeps the full transcript only so it can be logged when the exit code is non-zero.
            StringBuilder output = new StringBuilder();
            // The stream is read with the platform default charset. readLine returns null once the
            // child closes its output, which includes being destroyed by terminateAllJarProcesses.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(jarProcess.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    Log.info(CLASS_NAME, "[JAR OUTPUT] " + line);

                    // Parse HHR Socket data markers
                    if (line.startsWith("[HHR_SOCKET_IP_MAC]")) {
                        // The continue keeps socket-map lines away from the JSON check below.
                        updateHhrSocketMap(line, "[HHR_SOCKET_IP_MAC]", HHRSocket.mapIPpAndMacAddress);
                        continue;
                    } else if (line.startsWith("[HHR_SOCKET_HOST_NAME]")) {
                        updateHhrSocketMap(line, "[HHR_SOCKET_HOST_NAME]", HHRSocket.mapHostName);
                        continue;
                    }
                    // A line counts as a device record only if, after trimming, it starts with "{"
                    // and it contains "portName" anywhere. Other text, including summary output,
                    // only gets logged.
                    if (line.trim().startsWith("{") && line.contains("portName")) {
                        try {
                            // parseSingleDeviceJson already returns null on failure. This inner
                            // catch mainly stops an exception thrown by the callback from ending
                            // the read loop.
                            DeviceId immediateDevice = parseSingleDeviceJson(line.trim());
                            if (immediateDevice != null) {
                                Log.info(CLASS_NAME, "[IMMEDIATE DETECTION] Found device: " +
                                        immediateDevice.getProductName() + " on " + immediateDevice.getPortName());
                                // The map key is the parsed portName, which is "" when the key is
                                // missing. Several such devices would then collapse into one
                                // entry.
                                detectedDevices.put(immediateDevice.getPortName(), immediateDevice);
                                if (deviceCallback != null){
                                    deviceCallback.accept(immediateDevice);
                                }
                            }
                        } catch (Exception e) {
                            Log.error(CLASS_NAME, "[IMMEDIATE PARSING ERROR] Failed to parse line: " + line + " - Error: " + e.getMessage());
                        }
                    }
                    // These markers are only logged. The JSON on the following line is picked up
                    // by the generic check above, when that line is read.
                    if (line.trim().equals("[REALTIME_DEVICE]")) {
                        Log.info(CLASS_NAME, "[REAL-TIME] Detected realtime device marker, next line should contain device JSON");
                    } else if (line.trim().equals("[ETHERNET_DEVICE]")) {
                        Log.info(CLASS_NAME, "[ETHERNET_PRIORITY] Detected Ethernet device marker, next line should contain device JSON");
                    }
                }
            }
            // Reached only after the output reaches EOF, so waitFor normally returns at once. A
            // non-zero code still returns the devices already parsed.
            int exitCode = jarProcess.waitFor();
            if (exitCode == 0) {
                Log.info(CLASS_NAME, "DeviceDetectionLib.jar completed successfully. Found " +
                        detectedDevices.size() + " devices (processed in real-time)");
            } else {
                Log.error(CLASS_NAME, "DeviceDetectionLib.jar failed with exit code: " + exitCode);
                Log.error(CLASS_NAME, "Output: " + output.toString());
            }
        } catch (Exception e) {
            // Reached for process start failures, IO errors, a RuntimeException from
            // buildJarCommand, and malformed escapes in HHR socket lines. Killing the child stops
            // it from running on with no reader.
            Log.error(CLASS_NAME, "Error calling DeviceDetectionLib.jar: " + e.getMessage());
            if (jarProcess != null) {
                try {
                    jarProcess.destroyForcibly();
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Always untracks the process, whether it succeeded, failed or was killed. If
            // terminateAllJarProcesses already cleared the list, remove simply finds nothing.
            if (jarProcess != null) {
                synchronized (activeJarProcesses) {
                    activeJarProcesses.remove(jarProcess);
                }
            }
        }

        return detectedDevices;
    }

    /**
     * Update HHR Socket static maps from JAR process output
     * Parses format: KEY=ENCODED_VALUE;KEY2=ENCODED_VALUE2
     * Keys and values are URL-encoded and decoded here.
     *
     * @param line       The output line from JAR process
     * @param marker     The prefix marker to strip
     * @param targetMap  The map to update
     */
    private void updateHhrSocketMap(String line, String marker, Map<String, String> targetMap) {
        // The map is cleared before parsing. A marker line with nothing after it, such as
        // "[HHR_SOCKET_HOST_NAME]", therefore leaves the map empty rather than unchanged.
        if (targetMap == null) {
            return;
        }

        // Clear existing map to ensure consistency with child process state
        targetMap.clear();

        // Extract data after marker
        String mapData = line.substring(marker.length());
        // substring never returns null, so only the empty check matters here.
        if (mapData == null || mapData.isEmpty()) {
            return;
        }

        // Parse format: KEY=ENCODED_VALUE;KEY2=ENCODED_VALUE2
        String[] entries = mapData.split(";");
        for (String entry : entries) {
            // Skips the empty pieces that split leaves between doubled separators, for example in
            // "a=1;;b=2".
            if (entry == null || entry.isEmpty()) {
                continue;
            }

            // Split on first '=' only (value may contain '=' but it's encoded)
            int equalsIndex = entry.indexOf("=");
            // An index above zero requires a non-empty raw key. For "=x", with the index at 0, and
            // for "abc", with no '=', the entry is dropped silently.
            if (equalsIndex > 0) {
                // Example: the entry "k%3D1=v%3B2" splits at its first '=' into key "k%3D1" and
                // value "v%3B2", which decode to "k=1" and "v;2".
                String encodedKey = entry.substring(0, equalsIndex);
                String encodedValue = entry.substring(equalsIndex + 1);

                // Decode URL-encoded values back to original strings
                String key = decodeValue(encodedKey);
                String value = decodeValue(encodedValue);

                // A key that decodes to empty is skipped. A value always maps to a string, never
                // null.
                if (key != null && !key.isEmpty()) {
                    targetMap.put(key, value != null ? value : "");
                }
            }
        }
    }

    /**
     * Decode URL-encoded value back to original string
     * Handles null values
     *
     * @param encodedValue The encoded value from JAR
     * @return The decoded original string, or empty string if input is null
     */
    private String decodeValue(String encodedValue) {
        // Never reached from updateHhrSocketMap, whose substrings are non-null.
        if (encodedValue == null) {
            return "";
        }
        // Decodes as form-encoded UTF-8, so "+" becomes a space. A malformed escape such as "%G1"
        // throws IllegalArgumentException, which ends the whole detection run through the outer
        // catch in detectDevicesUsingJar.
        return URLDecoder.decode(encodedValue, StandardCharsets.UTF_8);
    }
    /**
     * Builds the argument list in this order: java, -jar, the JAR path, output format, timeout,
     * then optional detection mode, ethernet, OEM, service and ports flags. It throws
     * RuntimeException when the JAR cannot be found even after one 2-second retry. The Windows
     * check relies on the os.name system property being set.
     */
    private List<String> buildJarCommand(List<String> specificPorts, boolean enableEthernet,
                                         boolean enableOEM, List<String> mConnectionsInFWU) {
        List<String> command = new ArrayList<>();

        String applicationDir = System.getProperty("user.dir");
        String javaExecutable = null;
        // Resolution of the Java binary: when ARes.IsAladdinServiceEnabled() is true, Windows
        // tries a fixed shared JRE and otherwise uses user.dir/jre/jre/bin/java, while other
        // systems use the AppDataProps path/jre/bin/java. Without the service,
        // user.dir/jre/bin/java is used.
        if (ARes.IsAladdinServiceEnabled()) {
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                javaExecutable = "C:\\Program Files\\Datalogic\\aladdin-shared\\jre\\bin\\java.exe";
                File sharedJavaFile = new File(javaExecutable);
                if (!sharedJavaFile.exists()) {
                    //If Shared Java are not there fallback to default path
                    String fallbackPath = applicationDir+File.separator+"jre"+File.separator+
                            "jre"+File.separator+"bin"+File.separator+"java";
                    javaExecutable = fallbackPath;
                    Log.info(CLASS_NAME, "JAR command: Shared JRE not found, fallback to: " + javaExecutable);
                }
            } else {
                javaExecutable = AppDataProps.get().getAppDataPath() + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
            }
        } else {
            javaExecutable = applicationDir + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
        }

        // Runs after every branch, so a Windows fallback path like ".../bin/java" becomes
        // ".../bin/java.exe", while the fixed shared path already ends in ".exe" and is left as
        // is.
        if (System.getProperty("os.name").toLowerCase().contains("windows") &&
                !javaExecutable.endsWith(".exe")) {
            javaExecutable += ".exe";
        }

        Log.info(CLASS_NAME, "JAR command: Application directory: " + applicationDir);
        Log.info(CLASS_NAME, "JAR command: Using Java executable: " + javaExecutable);

        File javaFile = new File(javaExecutable);
        // The last resort is the bare name "java" or "java.exe", which the operating system
        // resolves through the PATH when the process starts. If no Java is on the PATH, start
        // fails and detectDevicesUsingJar logs the error.
        if (!javaFile.exists()) {
            Log.error(CLASS_NAME, "[JAR COMMAND ERROR] Bundled JRE not found at: " + javaExecutable);
            Log.error(CLASS_NAME, "[JAR COMMAND ERROR] Falling back to system Java");
            javaExecutable = "java" + (System.getProperty("os.name").toLowerCase().contains("windows") ? ".exe" : "");
        }

        command.add(javaExecutable);
        command.add("-jar");

        // The default is user.dir/DeviceDetectionLib.jar. Only in service mode is it followed by
        // user.dir/lib, and then the AppDataProps path, each tried only when the previous one is
        // missing.
        String jarPath = System.getProperty("user.dir") + File.separator + "DeviceDetectionLib.jar";
        if (ARes.IsAladdinServiceEnabled()) {
            File jarFile = new File(jarPath);
            if (!jarFile.exists()) {
                jarPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "DeviceDetectionLib.jar";
                Log.info(CLASS_NAME, "DeviceDetectionLib.jar not found, trying: " + jarPath);
                jarFile = new File(jarPath);
            }
            if (!jarFile.exists()) {
                jarPath = AppDataProps.get().getAppDataPath() + File.separator + "DeviceDetectionLib.jar";
                Log.info(CLASS_NAME, "DeviceDetectionLib.jar not found, trying absolute Linux path: " + jarPath);
            }
        }
        File jarFile = new File(jarPath);
        // This existence check covers whichever path was chosen above. In service mode the
        // AppDataProps candidate is therefore checked only here.
        if (!jarFile.exists()) {
            try {

                Log.info(CLASS_NAME, "DeviceDetectionLib.jar not found, waiting 2 seconds for build to complete...");
                // Blocks the calling thread for the wait. If interrupted, the interrupt flag is
                // restored and the recheck still runs on the same stale File object.
                Thread.sleep(2000);
                jarFile = new File(jarPath);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!jarFile.exists()) {
                Log.error(CLASS_NAME, "DeviceDetectionLib.jar not found at: " + jarPath);
                Log.error(CLASS_NAME, "Make sure to build the application first to generate the JAR file.");
                throw new RuntimeException("DeviceDetectionLib.jar not found");
            }
        }

        command.add(jarPath);
        command.add("--output=json");

        final boolean isWindowsOs = System.getProperty("os.name").toLowerCase().contains("windows");
        // The timeout value passed to the child is 120 on Windows or when not in service mode, and
        // 15 only for service mode on other systems.
        int timeout = (isWindowsOs || !ARes.IsAladdinServiceEnabled()) ? 120 : 15;
        command.add("--timeout=" + timeout);
        ConfigProps configProps = ConfigProps.get();
        String detectionMode = configProps.getDetectionMode();
        // The detection mode from ConfigProps is passed through unchanged. A null or empty value
        // omits the flag.
        if (detectionMode != null && !detectionMode.isEmpty()) {
            command.add("--detection-mode=" + detectionMode);
            Log.info(CLASS_NAME, "JAR command: Adding detection mode: " + detectionMode);
        }
        if (enableEthernet) {
            // Ethernet is requested only if no entry in mConnectionsInFWU contains "ETHERNET". For
            // example, ["USB-COM:1"] allows it, while ["ETHERNET:10"] suppresses it. The list must
            // be non-null whenever enableEthernet is true.
            boolean checkEthernetReadyToDetect = mConnectionsInFWU.isEmpty() ||
                    mConnectionsInFWU.stream().noneMatch(conn -> conn.contains("ETHERNET"));
            // Boolean.valueOf is true only for "true" in any case, so a null or other setting
            // keeps ethernet off.
            Boolean ethernetSearchEnabled = Boolean.valueOf(configProps.getEthernetSearch());
            if (ethernetSearchEnabled && checkEthernetReadyToDetect) {
                command.add("--enable-ethernet");
                Log.info(CLASS_NAME, "JAR command: Enabling Ethernet detection");
            }
        }

        if (enableOEM) {
            command.add("--enable-oem");
            Log.info(CLASS_NAME, "JAR command: Enabling USB-OEM detection");
        }

        if (ARes.IsAladdinServiceEnabled()) {
            command.add("--aladdin-service");
            Log.info(CLASS_NAME, "JAR command: Running as Aladdin Service - path resolution adjusted");
        }

        // There are three cases. With null, no --ports argument is sent. An empty list sends
        // "--ports=", which the log describes as skipping serial detection. A list such as
        // ["COM3","COM4"] sends "--ports=COM3,COM4".
        if (specificPorts != null) {
            if (specificPorts.size() == 0) {
                command.add("--ports=");
                Log.info(CLASS_NAME, "JAR command: Adding empty ports parameter (skip serial detection)");
            } else {
                String portsParam = String.join(",", specificPorts);
                command.add("--ports=" + portsParam);
                Log.info(CLASS_NAME, "JAR command: Adding ports parameter: " + portsParam);
            }
        }

        return command;
    }
    /**
     * Reads a fixed set of keys from one JSON line by substring search, not with a JSON parser,
     * and converts the result with convertToDeviceId. Any exception, including one from the
     * conversion or the HID lookup, is logged and turned into a null return.
     */
    private DeviceId parseSingleDeviceJson(String jsonLine) {
        try {
            // Only the first 100 characters are logged, to keep long lines with children readable.
            Log.info(CLASS_NAME, "[JSON PARSING] Processing: " + jsonLine.substring(0, Math.min(100, jsonLine.length())) + "...");
            SerialDeviceData deviceData = new SerialDeviceData();
            // A missing key gives "" for strings, 0 for ints and false for booleans. Nothing
            // downstream can tell an absent key from an empty value.
            deviceData.portName = extractJsonStringValue(jsonLine, "portName");
            deviceData.productName = extractJsonStringValue(jsonLine, "productName");
            deviceData.manufacturer = extractJsonStringValue(jsonLine, "manufacturer");
            deviceData.firmwareVersion = extractJsonStringValue(jsonLine, "firmwareVersion");
            deviceData.connectionLine = extractJsonStringValue(jsonLine, "connectionLine");
            deviceData.serialNumber = extractJsonStringValue(jsonLine, "serialNumber");
            deviceData.macAddress = extractJsonStringValue(jsonLine, "macAddress");
            deviceData.configId = extractJsonStringValue(jsonLine, "configId");
            deviceData.deviceType = extractJsonStringValue(jsonLine, "deviceType");
            deviceData.deviceInterface = extractJsonStringValue(jsonLine, "deviceInterface");
            deviceData.topModelNumber = extractJsonStringValue(jsonLine, "topModelNumber");
            deviceData.deviceId = extractJsonStringValue(jsonLine, "deviceId");
            deviceData.portType = extractJsonStringValue(jsonLine, "portType");
            deviceData.baudRate = extractJsonIntValue(jsonLine, "baudRate");
            deviceData.isOffline = extractJsonBooleanValue(jsonLine, "isOffline");
            deviceData.isFRS = extractJsonBooleanValue(jsonLine, "isFRS");
            deviceData.isOEMDevice = extractJsonBooleanValue(jsonLine, "isOEMDevice");
            deviceData.isServicePort = extractJsonBooleanValue(jsonLine, "isServicePort");
            deviceData.hasChildren = extractJsonBooleanValue(jsonLine, "hasChildren");

            // The OEM fields and childrenCount are read only for OEM devices. For any other device
            // childrenCount stays 0, and so does the count shown in the logs below.
            if (deviceData.isOEMDevice) {
                deviceData.oemPath = extractJsonStringValue(jsonLine, "oemPath");
                deviceData.oemPid = extractJsonIntValue(jsonLine, "oemPid");
                deviceData.oemVid = extractJsonIntValue(jsonLine, "oemVid");
                deviceData.oemUsage = extractJsonIntValue(jsonLine, "oemUsage");
                deviceData.childrenCount = extractJsonIntValue(jsonLine, "childrenCount");
            }

            // children stays null when hasChildren is false or when no array can be extracted.
            if (deviceData.hasChildren) {
                deviceData.children = extractChildrenArray(jsonLine);
                if (deviceData.children != null) {
                    Log.info(CLASS_NAME, "[JSON PARSING] Extracted " + deviceData.children.size() + " children");
                }
            }

            Log.info(CLASS_NAME, "[JSON PARSING] Extracted: " + deviceData.productName + " on " + deviceData.portName +
                    (deviceData.isOEMDevice ? " (OEM Device - PID: 0x" + Integer.toHexString(deviceData.oemPid) + ")" : "") +
                    (deviceData.hasChildren ? " with " + deviceData.childrenCount + " children" : ""));
            return convertToDeviceId(deviceData);

        } catch (Exception e) {
            Log.error(CLASS_NAME, "[JSON PARSING ERROR] Failed to parse: " + jsonLine);
            Log.error(CLASS_NAME, "[JSON PARSING ERROR] Error: " + e.getMessage());
            return null;
        }
    }
    /**
     * Takes the text between "children":[ and the next "]", then splits it on "},{". Example:
     * "children":[{"deviceId":"A"},{"deviceId":"B"}] yields the fragments {"deviceId":"A" and
     * "deviceId":"B"}, whose remaining braces are then stripped. An empty array returns null
     * rather than an empty list.
     */
    private List<ChildDeviceData> extractChildrenArray(String jsonLine) {
        // The pattern must match exactly, with no space after the colon, or the array is treated
        // as absent.
        String childrenPattern = "\"children\":[";
        int start = jsonLine.indexOf(childrenPattern);
        if (start == -1) return null;

        start += childrenPattern.length();
        int end = jsonLine.indexOf("]", start);
        if (end == -1) return null;

        String childrenJson = jsonLine.substring(start, end);
        if (childrenJson.trim().isEmpty()) return null;

        List<ChildDeviceData> children = new ArrayList<>();

        String[] childObjects = childrenJson.split("\\},\\{");

        for (String childJson : childObjects) {
            // Removing every brace leaves flat "key":"value" pairs, so extractValueFromFragment
            // can find them.
            childJson = childJson.replace("{", "").replace("}", "");
            ChildDeviceData child = new ChildDeviceData();
            child.deviceId = extractValueFromFragment(childJson, "deviceId");
            child.serialNumber = extractValueFromFragment(childJson, "serialNumber");
            child.firmwareVersion = extractValueFromFragment(childJson, "firmwareVersion");
            child.configId = extractValueFromFragment(childJson, "configId");
            child.productName = extractValueFromFragment(childJson, "productName");
            child.topModelNumber = extractValueFromFragment(childJson, "topModelNumber");
            children.add(child);
        }
        return children;
    }
    /**
     * Reads only quoted string values, in the form "key":"value". A missing key or an unterminated
     * value gives "".
     */
    private String extractValueFromFragment(String fragment, String fieldName) {
        String pattern = "\"" + fieldName + "\":\"";
        int start = fragment.indexOf(pattern);
        if (start == -1) return "";

        start += pattern.length();
        int end = fragment.indexOf("\"", start);
        if (end == -1) return "";

        return fragment.substring(start, end);
    }
    /**
     * Returns the text between "key":" and the next double quote. Example:
     * {"portName":"COM3","productName":"X"} gives "COM3" for portName. The first match anywhere in
     * the line is used, including text inside a nested children array. Numbers and booleans
     * written without quotes are not matched and give "".
     */
    private String extractJsonStringValue(String json, String key) {
        String pattern = "\"" + key + "\":\"";
        int start = json.indexOf(pattern);
        if (start == -1) return "";

        start += pattern.length();
        int end = json.indexOf("\"", start);
        if (end == -1) return "";

        return json.substring(start, end);
    }
    /**
     * Takes the text after "key": up to the next comma, or the next "}" when no comma follows.
     * Example: "baudRate":9600, gives 9600, and "oemPid":4660} gives 4660. A quoted or non-numeric
     * value fails parseInt and gives 0.
     */
    private int extractJsonIntValue(String json, String key) {
        String pattern = "\"" + key + "\":";
        int start = json.indexOf(pattern);
        if (start == -1) return 0;

        start += pattern.length();
        int end = json.indexOf(",", start);
        if (end == -1) end = json.indexOf("}", start);
        if (end == -1) return 0;

        try {
            return Integer.parseInt(json.substring(start, end).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Uses the same boundary rule as extractJsonIntValue. Only the trimmed text "true", in any
     * case, gives true, so a quoted "true", an absent key or garbage all give false.
     */
    private boolean extractJsonBooleanValue(String json, String key) {
        String pattern = "\"" + key + "\":";
        int start = json.indexOf(pattern);
        if (start == -1) return false;

        start += pattern.length();
        int end = json.indexOf(",", start);
        if (end == -1) end = json.indexOf("}", start);
        if (end == -1) return false;

        String value = json.substring(start, end).trim();
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Maps the parsed fields onto a new DeviceId. Explicit strings win, and flags or the
     * connection line fill the gaps. OEM devices additionally get an OemDTO with a HID handle
     * looked up by path, and children are rebuilt into the DeviceId's children map.
     */
    private DeviceId convertToDeviceId(SerialDeviceData deviceData) throws Exception {
        DeviceId deviceId = new DeviceId(deviceData.productName, deviceData.firmwareVersion, null);
        deviceId.setConnectionLine(deviceData.connectionLine);

        // Only the exact strings "HOST_PORT" and "SERVICE_PORT" are mapped. Any other non-empty
        // value leaves the port type unset until the default further below.
        if (deviceData.portType != null && !deviceData.portType.isEmpty()) {
            if ("HOST_PORT".equals(deviceData.portType)) {
                deviceId.setPortType(FunctionalPortType.HOST_PORT);
            } else if ("SERVICE_PORT".equals(deviceData.portType)) {
                deviceId.setPortType(FunctionalPortType.SERVICE_PORT);
            }
        } else {
            deviceId.setPortType(deviceData.isOEMDevice ? FunctionalPortType.HOST_PORT : FunctionalPortType.SERVICE_PORT);
        }
        if (deviceData.deviceInterface != null && !deviceData.deviceInterface.isEmpty()) {
            // Normalization lets "usb-oem" and "USB-OEM" both map to USB_OEM. Other interface
            // names are ignored here and fall back to the connection-line prefix only when the
            // field was empty.
            String normalizedInterface = deviceData.deviceInterface.replace('-', '_').toUpperCase();
            if ("USB_OEM".equals(normalizedInterface)) {
                deviceId.setDeviceInterface(DeviceInterface.USB_OEM);
            } else if ("USB_COM".equals(normalizedInterface)) {
                deviceId.setDeviceInterface(DeviceInterface.USB_COM);
            }
        } else if (deviceData.connectionLine != null) {
            // Example: a connection line starting "RS232:" gives USB_COM. Any other prefix leaves
            // the interface null, and the OEM branch below fills it in.
            if (deviceData.connectionLine.startsWith("USB-OEM:")) {
                deviceId.setDeviceInterface(DeviceInterface.USB_OEM);
            } else if (deviceData.connectionLine.startsWith("RS232:")) {
                deviceId.setDeviceInterface(DeviceInterface.USB_COM);
            }
        }
        deviceId.isServicePort = deviceData.isServicePort;

        if (deviceData.serialNumber != null && !deviceData.serialNumber.isEmpty()) {
            deviceId.setSerialNumber(deviceData.serialNumber);
        }

        if (deviceData.macAddress != null && !deviceData.macAddress.isEmpty()) {
            deviceId.setMacAddress(deviceData.macAddress);
        }

        if (deviceData.configId != null && !deviceData.configId.isEmpty()) {
            deviceId.setConfigId(deviceData.configId);
        }
        if (deviceData.deviceId != null && !deviceData.deviceId.isEmpty()) {
            deviceId.setId(deviceData.deviceId);
        }

        if (deviceData.topModelNumber != null && !deviceData.topModelNumber.isEmpty()) {
            deviceId.setTopModelNumber(deviceData.topModelNumber);
        }

        if (deviceData.deviceType != null && !deviceData.deviceType.isEmpty()) {
            try {
                // Only "FRS" and "HHS" are recognised, ignoring case. Any other value leaves the
                // device type as the constructor set it.
                if ("FRS".equalsIgnoreCase(deviceData.deviceType)) {
                    deviceId.setDeviceType(DeviceType.FRS);
                } else if ("HHS".equalsIgnoreCase(deviceData.deviceType)) {
                    deviceId.setDeviceType(DeviceType.HHS);
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, "Warning: Could not set device type: " + deviceData.deviceType);
            }
        }

        // isFRS is copied separately from deviceType, so the two are not reconciled here.
        deviceId.setFRS(deviceData.isFRS);
        deviceId.setOemScanEngine(deviceData.isOEMDevice);

        if (deviceData.isOEMDevice) {
            Log.info(CLASS_NAME, "[DEVICE CONVERSION] OEM Device detected - opening HID device at path: " + deviceData.oemPath);

            OEMDetectionController oemController = new OEMDetectionController();
            // The HID handle is looked up by the path the child process reported. An empty or
            // unknown path can give null, which is logged but does not stop the conversion.
            HidDevice hidDevice = oemController.getHidDeviceByPath(deviceData.oemPath);

            DeviceType oemDeviceType = deviceId.getDeviceType();
            OemDTO oemDTO = new OemDTO(deviceData.oemPath, deviceData.oemPid, deviceData.oemVid,
                    deviceData.oemUsage, oemDeviceType, null);

            // Applies the same FRS/HHS mapping directly to the DTO whenever the DeviceId reports
            // no type after the step above.
            if (oemDeviceType == null && deviceData.deviceType != null && !deviceData.deviceType.isEmpty()) {
                if ("FRS".equalsIgnoreCase(deviceData.deviceType)) {
                    oemDTO.setDeviceType(DeviceType.FRS);
                } else if ("HHS".equalsIgnoreCase(deviceData.deviceType)) {
                    oemDTO.setDeviceType(DeviceType.HHS);
                }
            }

            if (hidDevice != null) {
                Log.info(CLASS_NAME, "[DEVICE CONVERSION] Successfully opened HID device for main application");
                oemDTO.setHidDevice(hidDevice);
                Log.info(CLASS_NAME, "[DEVICE CONVERSION] OemDTO created with HID device handle");
            } else {
                Log.error(CLASS_NAME, "[DEVICE CONVERSION] WARNING: Could not open HID device at path: " + deviceData.oemPath);
                Log.error(CLASS_NAME, "[DEVICE CONVERSION] Creating OemDTO without HID device handle - device will not be accessible");
            }

            deviceId.setOEMDevice(oemDTO);

            if (deviceId.getDeviceInterface() == null) {
                deviceId.setDeviceInterface(DeviceInterface.USB_OEM);
            }

            // OEM devices are always forced to HOST_PORT, overriding any portType string parsed
            // above.
            deviceId.setPortType(FunctionalPortType.HOST_PORT);
        } else {
            // The OEM link is cleared explicitly for non-OEM devices.
            deviceId.setOEMDevice(null);

            if (deviceId.getDeviceInterface() == null) {
                deviceId.setDeviceInterface(DeviceInterface.USB_COM);
            }
        }
        // This default is needed only for a non-OEM device whose portType string was neither empty
        // nor a recognised value. Those devices end up as SERVICE_PORT.
        if (deviceId.getPortType() == null) {
            deviceId.setPortType(deviceData.isOEMDevice ? FunctionalPortType.HOST_PORT : FunctionalPortType.SERVICE_PORT);
        }
        // The ROOT_DEVICE type is set whenever the flag is true, even if no children could be
        // parsed.
        if (deviceData.hasChildren) {
            deviceId.setDeviceNodeType(DeviceNodeType.ROOT_DEVICE);
        }
        if (deviceData.hasChildren && deviceData.children != null && !deviceData.children.isEmpty()) {
            Log.info(CLASS_NAME, "[DEVICE CONVERSION] Reconstructing " + deviceData.children.size() + " children devices");

            // Children are added to the map returned by getChildren(). The keys are the one-based
            // positions "1", "2" and so on, in array order.
            LinkedHashMap<String, DeviceId> childrenMap = deviceId.getChildren();
            for (int i = 0; i < deviceData.children.size(); i++) {
                ChildDeviceData childData = deviceData.children.get(i);

                // Missing fields come from extractValueFromFragment as "" and never null, so these
                // guards mainly keep the constructor arguments non-null.
                String productName = (childData.productName != null && !childData.productName.isEmpty())
                        ? childData.productName : "";
                DeviceId childId = new DeviceId(
                        productName,
                        childData.firmwareVersion != null ? childData.firmwareVersion : "",
                        null
                );
                if (childData.deviceId != null && !childData.deviceId.isEmpty()) {
                    childId.setId(childData.deviceId);
                }

                if (childData.serialNumber != null && !childData.serialNumber.isEmpty()) {
                    childId.setSerialNumber(childData.serialNumber);
                }

                if (childData.configId != null && !childData.configId.isEmpty()) {
                    childId.setConfigId(childData.configId);
                }

                if (childData.topModelNumber != null && !childData.topModelNumber.isEmpty()) {
                    childId.setTopModelNumber(childData.topModelNumber);
                }
                // Every rebuilt child is marked as a linked device under the ROOT_DEVICE parent.
                childId.setDeviceNodeType(DeviceNodeType.FRS_LINKED_DEVICE);

                childrenMap.put(String.valueOf(i + 1), childId);

                Log.info(CLASS_NAME, "[DEVICE CONVERSION]   Reconstructed child " + (i + 1) + ": " +
                        childData.deviceId + " (" + childId.getProductName() + ", NodeType: " + childId.getDeviceNodeType() + ")");
            }

            Log.info(CLASS_NAME, "[DEVICE CONVERSION] Added " + childrenMap.size() + " children to device");
        }

        Log.info(CLASS_NAME, "[DEVICE CONVERSION] Created DeviceId: " + deviceId.getProductName() +
                " (" + deviceId.getDeviceInterface() + ", " + deviceId.getPortType() + ")" +
                (deviceData.isOEMDevice ? " [OEM Device]" : "") +
                (deviceData.hasChildren ? " with " + deviceData.childrenCount + " children" : ""));
        return deviceId;
    }
    /**
     * Holds the list lock for the whole loop. A detection thread finishing at the same moment
     * waits in its finally block and then finds its process already removed. Destroying a process
     * closes its output, so the blocked readLine in detectDevicesUsingJar ends and that call
     * returns what it had collected.
     */
    public void terminateAllJarProcesses() {
        synchronized (activeJarProcesses) {
            Log.info(CLASS_NAME, "[JAR SERVICE] Terminating " + activeJarProcesses.size() + " active JAR processes");
            for (Process process : activeJarProcesses) {
                try {
                    if (process.isAlive()) {
                        Log.info(CLASS_NAME, "[JAR SERVICE] Forcibly destroying JAR process");
                        process.destroyForcibly();
                    }
                } catch (Exception e) {
                    Log.error(CLASS_NAME, "[JAR SERVICE] Error terminating process: " + e.getMessage());
                }
            }
            // Dead processes are cleared too, so the count from getActiveProcessCount returns to
            // zero.
            activeJarProcesses.clear();
        }
    }
    /**
     * Returns a snapshot under the lock, which can be stale as soon as it is returned.
     */
    public int getActiveProcessCount() {
        synchronized (activeJarProcesses) {
            return activeJarProcesses.size();
        }
    }
    /**
     * Holds the values parsed from one device JSON line. Strings the parser read are "" when
     * absent, fields it did not read keep their Java defaults, and children is either null or
     * non-empty.
     */
    private static class SerialDeviceData {
        String portName;
        String productName;
        String manufacturer;
        String firmwareVersion;
        String connectionLine;
        int baudRate;
        String serialNumber;
        String macAddress;
        String configId;
        String deviceType;
        String deviceInterface;
        String topModelNumber;
        String deviceId;
        String portType;
        boolean isOffline;
        boolean isFRS;
        boolean isOEMDevice;
        boolean isServicePort;
        boolean hasChildren;
        String oemPath;
        int oemPid;
        int oemVid;
        int oemUsage;
        int childrenCount;
        /**
         * This is null unless hasChildren is true and a non-empty "children" array was found.
         */
        List<ChildDeviceData> children;
    }
    /**
     * Holds one child entry from the children array. Every field is "" when its key is missing
     * from the fragment.
     */
    private static class ChildDeviceData {
        String deviceId;
        String serialNumber;
        String firmwareVersion;
        String configId;
        String productName;
        String topModelNumber;
    }
}
