/*
 * Runs a standalone command-line scan for Datalogic devices on serial ports, Ethernet (TCP, UDP,
 * mDNS and NP40 discovery) and USB HID. Each device found is printed as one JSON line on standard
 * output. main first resolves the working directory, then parses flags into a DetectionConfig.
 * initializeDetection must run before performSerialPortDetection, because it creates the shared
 * thread pool and the shared DeviceConnectionDetectAndMonitor that the detect paths rely on. Every
 * transport runs as a task on that pool, and each path turns its result into a SerialDeviceInfo
 * for outputSingleDeviceAsJson. For Ethernet records, that method first prints HHRSocket's IP/MAC
 * and host-name maps.
 */
package com.belnozo.detection;

import com.belnozo.controller.detection.OEMDetectionController;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.oem.OemDTO;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;
import com.belnozo.utilities.telemetry.TelemetryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.util.ARes;

import org.apache.commons.lang.StringUtils;

public class DeviceDetectionMain {
    
    /**
     * Overall wait, in seconds, for all detection tasks when --timeout is not given; 300 is five
     * minutes.
     */
    private static final int DEFAULT_TIMEOUT = 300; 
    /**
     * Pool size is twice the processor count; for example, 4 cores give 8 threads. Per-port tasks,
     * the Ethernet and OEM tasks and the three Ethernet sub-searches all share this pool.
     */
    private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;
    /**
     * Stays null until initializeDetection creates it; every runAsync call in this class submits
     * to it.
     */
    private static ExecutorService executorService;
    /**
     * Set by --debug or -d during argument parsing; it gates debugLog output and the stack trace
     * printed on OEM failures.
     */
    private static boolean DEBUG_MODE = false;
    public static final String WINDOWS_OS = "Windows";
    public static final String LINUX_OS = "Linux";
    /**
     * Overwritten at startup from the os.name system property; any name without "Windows" counts
     * as Linux.
     */
    public static String currentOs = WINDOWS_OS;
    
    /**
     * Created in initializeDetection and cleared by cleanup. Serial detection reads it through
     * getSharedDetector, while handleNP40Device reads the field directly.
     */
    private static DeviceConnectionDetectAndMonitor sharedDetector;
    
    public static void main(String[] args) {
       
        // Platform and path setup is best effort: any exception here is only printed, and
        // detection still proceeds.
        try {
            if (System.getProperty("os.name").contains("Windows")) {
                currentOs = WINDOWS_OS;
            }
            else {
                currentOs = LINUX_OS;
            }
            
            // Only non-Windows hosts look at the local properties file; it decides whether
            // user.dir is redirected to the installed location.
            if (!System.getProperty("os.name").contains("Window")) {

                String mConfigFileName = System.getProperty("user.dir")+ TextUtils.addSeparator("/resource/appdata.properties");

                File configFile = new File(mConfigFileName);

                // A missing properties file is handled the same as an installed application, so
                // user.dir is redirected.
                if (!configFile.exists()) {
                    System.setProperty("user.dir", "/usr/lib/aladdin");
                } else {
                    Properties mProp = new Properties();
                    try (FileInputStream fis = new FileInputStream(configFile)) {
                        mProp.load(fis);
                    }
                    // Redirection happens when isApplication is absent or exactly "true". Only
                    // another explicit value, such as "false", keeps the current working
                    // directory.
                    if ((mProp.getProperty("isApplication") == null)
                            || (mProp.getProperty("isApplication").equals("true"))) {
                        System.setProperty("user.dir", "/usr/lib/aladdin");
                    }
                }
            }
            // The resolved application-data folder is printed only as a diagnostic line and is not
            // used further here.
            String pathDatalogicAladdin = AppDataProps.get().getAppDataPath()+File.separator+"datalogic-aladdin";
            System.out.println("Path to datalogic-aladdin folder: " + pathDatalogicAladdin);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            
            // The order is parse, then initialize, then scan. A normal return exits with status 0;
            // any exception escaping these steps prints the error and exits with status 1.
            DetectionConfig config = parseArguments(args);
            
            initializeDetection(config);
            performSerialPortDetection(config);
            System.exit(0);
        } catch (Exception e) {
            System.err.println("Error during device detection: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } finally {
            cleanup();
        }
    }
    
    
    /**
     * Arguments are read left to right, so a repeated flag overrides the earlier one, and unknown
     * arguments are ignored. --help prints usage and exits before any detection or initialization
     * happens.
     */
    private static DetectionConfig parseArguments(String[] args) {
        DetectionConfig config = new DetectionConfig();
        
        for (String arg : args) {
            if (arg.startsWith("--ports=")) {
                // The list is split on commas with no trimming. For example, "--ports=COM3,COM4"
                // gives ["COM3","COM4"], but "COM3, COM4" keeps a leading space on the second
                // name.
                String portList = arg.substring("--ports=".length());
                if (portList.isEmpty()) {
                    // An empty list gives an empty array, which performSerialPortDetection treats
                    // the same as null and skips serial scanning.
                    config.specificPorts = new String[0]; 
                } else {
                    config.specificPorts = portList.split(",");
                }
            } else if (arg.startsWith("--timeout=")) {
                // A non-numeric value throws NumberFormatException, which reaches main and ends
                // the process with status 1.
                config.timeoutSeconds = Integer.parseInt(arg.substring("--timeout=".length()));
            } else if (arg.startsWith("--output=")) {
                config.outputFormat = arg.substring("--output=".length());
            } else if (arg.startsWith("--detection-mode=")) {
                config.detectionMode = arg.substring("--detection-mode=".length());
            } else if (arg.equals("--enable-ethernet")) {
                config.enableEthernet = true;
            } else if (arg.equals("--enable-oem") || arg.equals("--enable-usb-oem")) {
                config.enableOEM = true;
            } else if (arg.equals("--detect-all")) {
                config.detectAll = true;
            } else if (arg.equals("--aladdin-service")) {
                config.isAladdinService = true;
            } else if (arg.startsWith("--config=")) {
                // accepted but ignored
            } else if (arg.equals("--debug") || arg.equals("-d")) {
                DEBUG_MODE = true;
            } else if (arg.equals("--help") || arg.equals("-h")) {
                printUsage();
                System.exit(0);
            }
        }
        
        return config;
    }
    
    private static void printUsage() {
        System.out.println("Datalogic Device Detection Standalone Tool");
        System.out.println("Usage: java -jar DeviceDetectionLib.jar [options]");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  --ports=COM1,COM2,COM3  : Detect on specific serial ports");
        System.out.println("  --detect-all            : Automatically detect and scan all available COM ports");
        System.out.println("  --timeout=30            : Detection timeout in seconds (default: 30)");
        System.out.println("  --output=json|text      : Output format (default: json)");
        System.out.println("  --detection-mode=MODE   : Detection mode (default|full) - passed from main application");
        System.out.println("  --enable-ethernet       : Enable Ethernet device detection");
        System.out.println("  --enable-oem            : Enable USB-OEM (HID) device detection");
        System.out.println("  --aladdin-service       : Running as Aladdin Service (affects path resolution)");
        System.out.println("  --debug, -d             : Enable debug logging");
        System.out.println("  --help, -h              : Show this help message");
        System.out.println();
        System.out.println("Enhanced DeviceId Information:");
        System.out.println("  This tool now returns complete DeviceId information including:");
        System.out.println("  - Product name, firmware version, serial number");
        System.out.println("  - Device type (HHS/FRS), interface type, model number");
        System.out.println("  - Connection details, configuration ID");
        System.out.println("  - Device status flags (offline, FRS, OEM device)");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  java -jar DeviceDetectionLib.jar");
        System.out.println("  java -jar DeviceDetectionLib.jar --ports=COM3,COM4 --timeout=60");
        System.out.println("  java -jar DeviceDetectionLib.jar --output=text");
    }
    
  
    /**
     * Must run once before any detect path. The Aladdin service flag is set before the config
     * cache is loaded. The pool and the shared detector are then created, and the detector's
     * status starts as "Loading".
     */
    private static void initializeDetection(DetectionConfig config) throws Exception {
        debugLog("main", "Configuration: " + config.toString());
        
        if (config.isAladdinService) {
            ARes.setAladdinService(true);
            debugLog("initializeDetection", "ARes.setAladdinService(true) - Running as Aladdin Service");
        }
        
        ConfigRepositoryCache.loadCacheIntoRepository();
        
        executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        
        sharedDetector = new DeviceConnectionDetectAndMonitor();
        sharedDetector.searchDeviceStatus = DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_LOADING;
    }
    
    /**
     * Holds parsed command-line settings. specificPorts set to null means no serial scan unless
     * detectAll is set. detectionMode set to null, or any value other than "default", selects the
     * full parameter sweep in detectSerialDevice.
     */
    private static class DetectionConfig {
        String[] specificPorts = null; 
        int timeoutSeconds = DEFAULT_TIMEOUT;
        String outputFormat = "json";
        String detectionMode = null; 
        boolean enableEthernet = false; 
        boolean enableOEM = false; 
        boolean detectAll = false; 
        boolean isAladdinService = false; 
        
        @Override
        public String toString() {
            return "DetectionConfig{" +
                   "specificPorts=" + java.util.Arrays.toString(specificPorts) +
                   ", timeoutSeconds=" + timeoutSeconds +
                   ", outputFormat='" + outputFormat +
                   ", detectionMode='" + detectionMode +
                   ", enableEthernet=" + enableEthernet +
                   ", enableOEM=" + enableOEM +
                   ", detectAll=" + detectAll +
                   ", isAladdinService=" + isAladdinService +
                   '}';
        }
    }
    
  
    /**
     * Starts one task per serial port, plus one Ethernet task and one OEM task when those are
     * enabled, then waits for all of them. Each task catches its own exceptions, so in practice
     * the wait ends early only on timeout.
     */
    private static void performSerialPortDetection(DetectionConfig config) throws Exception {
        String[] portsToScan = config.specificPorts;

        // --detect-all replaces any --ports list with every port name jssc currently reports.
        if (config.detectAll) {
            portsToScan = SerialPortList.getPortNames();
            debugLog("performSerialPortDetection", "Auto-detected " + portsToScan.length + " COM ports");
        }
        System.out.println("Ports To Scan: " + 
            (portsToScan != null ? Arrays.toString(portsToScan) : "null (skip serial detection)"));

        List<CompletableFuture<Void>> detectionTasks = new ArrayList<>();
        
        // A null or zero-length list both skip serial detection; Ethernet and OEM tasks still run
        // if enabled.
        boolean shouldSkipSerialDetection = (portsToScan == null || portsToScan.length == 0);
        
        if (!shouldSkipSerialDetection) {
            for (String portName : portsToScan) {
                // Each port gets its own task, so a slow or failing port does not delay the
                // others. An exception is reported with the port name and does not fail the
                // combined wait.
                CompletableFuture<Void> task = CompletableFuture.runAsync(() -> {
                    try {
                        
                        SerialDeviceInfo deviceInfo = detectSerialDevice(portName, config);
                        // Only devices with a non-empty product name are printed;
                        // detectSerialDevice already returns null otherwise.
                        if (deviceInfo != null && !StringUtils.isEmpty(deviceInfo.productName)) {
                           
                            outputSingleDeviceAsJson(deviceInfo);
                        }
                    } catch (Exception ex) {
                        System.err.println("Error scanning port " + portName + ": " + ex.getMessage());
                    }
                }, executorService);
                
                detectionTasks.add(task);
            }
        } else {
            System.out.println("Skipping serial port detection - no COM ports specified");
        }
        
        if (config.enableEthernet) {
            CompletableFuture<Void> ethernetTask = CompletableFuture.runAsync(() -> {
                try {
                    detectEthernetDevices();
                } catch (Exception ex) {
                    System.err.println("Error in Ethernet detection: " + ex.getMessage());
                }
            }, executorService);
            detectionTasks.add(ethernetTask);
        }
        
        if (config.enableOEM) {
            CompletableFuture<Void> oemTask = CompletableFuture.runAsync(() -> {
                try {
                    debugLog("performSerialPortDetection", "Starting USB-OEM detection");
                    detectOEMDevices();
                   
                } catch (Exception ex) {
                    System.err.println("USB-OEM detection failed: " + ex.getMessage());
                }
            }, executorService);
            detectionTasks.add(oemTask);
        }
        
        try {
            CompletableFuture<Void> allTasks = CompletableFuture.allOf(detectionTasks.toArray(new CompletableFuture[0]));
            // If the wait exceeds timeoutSeconds, the catch marks the remaining futures cancelled.
            // The method then returns normally, so main still exits with status 0.
            allTasks.get(config.timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("Detection timeout or error: " + e.getMessage());
            detectionTasks.forEach(task -> task.cancel(true));
        }
    }
    
   
    /**
     * Builds every candidate RS232 connection line for one port and hands the whole list to the
     * shared detector. It returns a converted record, or null when no device with a product name
     * answered.
     */
    private static SerialDeviceInfo detectSerialDevice(String portName, DetectionConfig config) {
        List<String> connectionLines = new ArrayList<>();

        List<String> baudrateList = new ArrayList<>();
        List<String> parityList = new ArrayList<>();
        List<String> dataBitsList = new ArrayList<>();
        List<String> stopBitsList = new ArrayList<>();
        
        String detectionMode = config.detectionMode;
        
        // "default", in any case, gives a short sweep of 2 baud rates × 2 parities × 1 × 1 = 4
        // lines. Anything else, including null, gives 8 × 3 × 2 × 2 = 96 lines.
        if (detectionMode != null && detectionMode.equalsIgnoreCase("default")) {
            Collections.addAll(baudrateList, "115200", "9600");
            Collections.addAll(parityList, "N", "O");
            Collections.addAll(dataBitsList, "8");
            Collections.addAll(stopBitsList, "1");
        } else {
            Collections.addAll(baudrateList, "115200", "9600", "19200", "57600", "38400", "4800", "2400", "1200");
            Collections.addAll(parityList, "N", "E", "O");
            Collections.addAll(dataBitsList, "8", "7");
            Collections.addAll(stopBitsList, "1", "2");
        }
        
        // Stop bits form the outer loop and baud rate the inner one. The list therefore starts
        // with RS232:<port>:115200:N:8:1 and then RS232:<port>:9600:N:8:1, with baud rate varying
        // fastest.
        for (Object stopBit : stopBitsList) {
            for (Object dataBit : dataBitsList) {
                for (Object parity : parityList) {
                    for (Object baudrate : baudrateList) {
                        String line = "RS232:";
                        line += portName + ":";        
                        line += baudrate + ":";        
                        line += parity + ":";          
                        line += dataBit + ":";         
                        line += stopBit;               
                        connectionLines.add(line);
                    }
                }
            }
        }
        
        // Throws IllegalStateException if initialization has not run; the per-port task wrapper
        // catches and reports it.
        DeviceConnectionDetectAndMonitor detector = getSharedDetector();
        
        DeviceId deviceId = detector.detect(portName, connectionLines);
        
        if (deviceId != null && !StringUtils.isEmpty(deviceId.getProductName())) {
            debugLog("detectSerialDevice", "Device found on " + portName + ": " + deviceId.getProductName());
            SerialDeviceInfo deviceInfo = convertDeviceIdToSerialDeviceInfo(deviceId);
            debugLog("detectSerialDevice", "Parsed DeviceID succesfully");
            return deviceInfo;
        }
        return null;
    }
    
  
    /**
     * Enumerates all HID devices, lets the controller pick out the OEM ones, then wraps each in a
     * DeviceId and prints it as JSON. A failure on one device is reported and the loop continues
     * with the next.
     */
    private static void detectOEMDevices() {
        
        try {
            debugLog("detectOEMDevices", "Starting OEM device detection");
            OEMDetectionController oemDetectionController = new OEMDetectionController();
            List<OemDTO> oemDevices = oemDetectionController.detectOEMs(oemDetectionController.getAllHidDevices());
            
            if (oemDevices != null && !oemDevices.isEmpty()) {
                debugLog("detectOEMDevices", "Found " + oemDevices.size() + " OEM device(s)");
                
                for (OemDTO oem : oemDevices) {
                    try {
                        DeviceId deviceId = new DeviceId(oem);
                        SerialDeviceInfo deviceInfo = convertDeviceIdToSerialDeviceInfo(deviceId);
                        
                        outputSingleDeviceAsJson(deviceInfo);
                    } catch (Exception e) {
                        System.err.println("Error processing OEM device: " + e.getMessage());
                    }
                }
            } else {
                debugLog("detectOEMDevices", "No OEM devices found");
            }
            
        } catch (NoClassDefFoundError e) {
            System.err.println("OEM detection failed - missing HID library dependency: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("OEM detection failed: " + e.getMessage());
            if (DEBUG_MODE) {
                e.printStackTrace();
            }
        }
    }
    
  
    /**
     * Runs the TCP, UDP and mDNS searches as three parallel tasks on the shared pool. TCP results
     * are addresses probed one by one. UDP entries are routed by processUdpInfo. mDNS yields both
     * addresses to probe and ready-made DeviceIds to print directly.
     */
    private static void detectEthernetDevices() {
        
        List<CompletableFuture<Void>> ethernetTasks = new ArrayList<>();

        ethernetTasks.add(CompletableFuture.runAsync(() -> {
            performEthernetSearch("TCP", () -> {
                List<String> tcpIpList = new ArrayList<String>();
                HHRSocket.searchSyncByTCPSocket(tcpIpList);
                for (String ip : tcpIpList) {
                    detectDevicebyIP(ip);
                }
            });
        }, executorService));
        
        ethernetTasks.add(CompletableFuture.runAsync(() -> {
            performEthernetSearch("UDP", () -> {
                List<String> udpInfoList = new ArrayList<String>();
                HHRSocket.searchSyncByUDPSocket(udpInfoList);
                for (String info : udpInfoList) {
                    processUdpInfo(info);
                }
            });
        }, executorService));
        
        ethernetTasks.add(CompletableFuture.runAsync(() -> {
            performEthernetSearch("mDNS", () -> {
                List<String> mDNSInfoList = new ArrayList<String>();
                List<DeviceId> mDNSDeviceIds = new ArrayList<DeviceId>();
                HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSDeviceIds);
                for (String mDNSInfo : mDNSInfoList) {
                    detectDevicebyIP(mDNSInfo);
                }
                for(DeviceId deviceId : mDNSDeviceIds) {
                    EthernetDeviceInfo device = convertDeviceIdToEthernetInfo(deviceId);
                    if (device != null) {
                        // A marker line with IP and MAC is printed before the JSON for each mDNS
                        // DeviceId.
                        System.out.println("[ETHERNET_DEVICE] detectEthernetDevices ip: " + device.ipAddress + " MAC: " + device.macAddress);
                        outputSingleDeviceAsJson(device.toSerialDeviceInfo());
                    }
                }
            });
        }, executorService));
        
        try {
            CompletableFuture<Void> allEthernetTasks = CompletableFuture.allOf(ethernetTasks.toArray(new CompletableFuture[0]));
            // This wait has no time limit of its own; only the outer wait in
            // performSerialPortDetection bounds it.
            allEthernetTasks.get(); 
        } catch (Exception e) {
            System.err.println("Ethernet detection timeout or error: " + e.getMessage());
            ethernetTasks.forEach(task -> task.cancel(true));
        }
    }
    
 
    /**
     * Runs one search and turns failures into output. NoClassDefFoundError is swallowed silently,
     * so a missing socket dependency skips that search with no message. Other exceptions are
     * printed with the search type as a prefix.
     */
    private static void performEthernetSearch(String searchType, Runnable searchFunction) {
        try {
            searchFunction.run();
        } catch (NoClassDefFoundError e) {
        } catch (Exception e) {
            System.err.println(searchType + " search failed: " + e.getMessage());
        }
    }
    
   
    /**
     * Normalizes the discovery string to an IP, builds a connection line for it and asks
     * Connection.searchDevice for devices there. Entries that are null, or have neither product
     * name nor name, are skipped. Any exception is reported here, so one bad address does not stop
     * its caller's loop.
     */
    private static void detectDevicebyIP(String ipInfo) {
        String connectionLine = null;
        try {
            String ip = HHRSocket.getIp(ipInfo);
            connectionLine = HHRSocket.getConnectionLineByIp(ip);
            List<DeviceId> deviceIds = Connection.searchDevice(connectionLine, false);
            if (deviceIds == null || deviceIds.isEmpty()) {
                return;
            }
            
            for (DeviceId deviceId : deviceIds) {
                if (deviceId == null) {
                    continue;
                }
              
                String productName = deviceId.getProductName();
                String deviceName = deviceId.getName();
                if (StringUtils.isEmpty(productName) && StringUtils.isEmpty(deviceName)) {
                    continue;
                }

                // A device without a serial number gets a second, separate connection on the same
                // line, through retrieveSerialNumber. The serial is set only if one comes back
                // non-empty.
                if (deviceId.getSerialNumber() == null || deviceId.getSerialNumber().isEmpty()) {
                    String retrievedSerial = retrieveSerialNumber(connectionLine);
                    if (retrievedSerial != null && !retrievedSerial.isEmpty()) {
                        deviceId.setSerialNumber(retrievedSerial);
                    }
                }
              
                EthernetDeviceInfo ethernetInfo = convertDeviceIdToEthernetInfo(deviceId);
                if (ethernetInfo != null) {
                    // The MAC address was already resolved inside convertDeviceIdToEthernetInfo
                    // from the connection line's address. This assignment changes only the address
                    // reported as portName.
                    ethernetInfo.ipAddress = ip;
                   
                    System.out.println("[ETHERNET_DEVICE]");
                    outputSingleDeviceAsJson(ethernetInfo.toSerialDeviceInfo());
                }
            }
        } catch (Exception ex) {
            System.err.println("[ERROR] detectEthernetDevicebyIP - exception: " + ex.getMessage());
        }
    }
    
   
    /**
     * Tries two ways to read a serial number and returns the first non-empty result, or null. The
     * connection is closed on every path that obtained one, and errors during close in the failure
     * path are ignored.
     */
    private static String retrieveSerialNumber(String connectionLine) {
        Connection connection = null;
        try {
            connection = Connection.get(connectionLine, false);
            if (connection == null) {
                return null;
            }
            
            connection.setConnectionLine(connectionLine);
            
            // The "i" command waits up to 2000 ms. A null or empty reply, or one whose first byte
            // is 0x15, skips telemetry parsing and goes to the fallback.
            byte[] receivedBytes = connection.sendReceive("i".getBytes(), 2000L);
            if (receivedBytes != null && receivedBytes.length > 0 && receivedBytes[0] != 0x15) {
                
                List<TelemetryParameter> telemetryParameters = 
                    TelemetryUtils.parseIdentificationCommand(receivedBytes);
                if (telemetryParameters != null && !telemetryParameters.isEmpty()) {
                    InfoCommand infoCommand = new InfoCommand(telemetryParameters, DeviceNodeType.ROOT_DEVICE);
                    String serialNumber = infoCommand.getSerialNumber();
                    if (serialNumber != null && !serialNumber.isEmpty()) {
                        debugLog("retrieveSerialNumber", "Serial retrieved via 'i' command: " + serialNumber);
                        // The connection is closed before returning, because the fallback commands
                        // below are skipped on this path.
                        connection.close();
                        return serialNumber;
                    }
                }
            }
            
            debugLog("retrieveSerialNumber", "Telemetry 'i' failed, trying $nS command");
            // Once the fallback starts, "$S" is always sent first and "$s" is sent before closing,
            // on both the success and failure branches. Each is followed by a 100 ms pause.
            connection.sendReceive("$S");
            Thread.sleep(100);
            
            String receivedHexSerial = connection.sendReceive("$nS");
            if (receivedHexSerial != null && !receivedHexSerial.isEmpty()) {
                // The "$nS" reply is hex text and is converted to ASCII before use.
                String serialNumber = TextUtils.hexToAscii(receivedHexSerial);
                if (serialNumber != null && !serialNumber.isEmpty()) {
                    debugLog("retrieveSerialNumber", "Serial retrieved via $nS command: " + serialNumber);
                    connection.send("$s");
                    Thread.sleep(100);
                    connection.close();
                    return serialNumber;
                }
            }
            
            connection.send("$s");
            Thread.sleep(100);
            connection.close();
            
        } catch (Exception ex) {
            debugLog("retrieveSerialNumber", "Failed to retrieve serial number: " + ex.getMessage());
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * UDP entries are colon-separated, and the first field chooses the handling, compared
     * case-insensitively. The first subservice sends the second field to detectDevicebyIP, the
     * second goes to NP40 parsing, and any other kind is ignored. A missing second field throws,
     * and the error is only logged in debug mode.
     */
    private static void processUdpInfo(String info) {
        try {
            String[] params = info.split(":");
            
            if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
                detectDevicebyIP(params[1]);
            } else if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice2)) {
                handleNP40Device(info);
            }
        } catch (Exception e) {
            debugLog("processUdpInfo", "Error processing UDP info: " + info + " - " + e.getMessage());
        }
    }
    
   
    /**
     * Parses the whole NP40 entry and proceeds only if at least one field is non-blank. The shared
     * detector is asked first; if it finds nothing, a record is built from the announced fields
     * alone. Exceptions are only logged in debug mode.
     */
    private static void handleNP40Device(String info) {
       
        try {
           
            NP40ProtocolParameter module = new NP40ProtocolParameter(info);
            
            boolean hasValidInfo = !module.subService.trim().isEmpty() || 
                                  !module.deviceName.trim().isEmpty() || 
                                  !module.familyName.trim().isEmpty() || 
                                  !module.modelName.trim().isEmpty() || 
                                  !module.serialNumber.trim().isEmpty() || 
                                  !module.MACaddr.trim().isEmpty() || 
                                  !module.DHCP.trim().isEmpty() || 
                                  !module.IPaddr.trim().isEmpty() || 
                                  !module.SNaddr.trim().isEmpty() || 
                                  !module.GWaddr.trim().isEmpty() || 
                                  !module.DNS1addr.trim().isEmpty() || 
                                  !module.DNS2addr.trim().isEmpty() || 
                                  !module.stationName.trim().isEmpty() || 
                                  !module.stationType.trim().isEmpty();
            
            if (hasValidInfo) {
                
                // Only the second colon-separated field of the entry becomes the single connection
                // line passed to the detector.
                String[] params = info.split(":");
                
                List<String> connectionLines = new ArrayList<>();
                
                if (params.length > 1) {
                    connectionLines.add(params[1]); 
                }
                
                // The field is used directly rather than through getSharedDetector, so a detector
                // that was never initialized surfaces as a NullPointerException caught below.
                DeviceId deviceId = sharedDetector.detect("NP40:" + module.MACaddr, connectionLines);
                if (deviceId != null) {
                    EthernetDeviceInfo deviceInfo = convertDeviceIdToEthernetInfo(deviceId);
                    if (deviceInfo != null) {
                       
                        System.out.println("[ETHERNET_DEVICE]");
                        outputSingleDeviceAsJson(deviceInfo.toSerialDeviceInfo());
                    }
                } else {
                    EthernetDeviceInfo deviceInfo = new EthernetDeviceInfo();
                    // The address falls back to "NP40:" plus the MAC when the module reports no
                    // IP. The product name falls back from deviceName to modelName to "NP40
                    // Device"; for example, a blank deviceName with modelName "X" gives "X".
                    deviceInfo.ipAddress = !module.IPaddr.trim().isEmpty() ? module.IPaddr : "NP40:" + module.MACaddr;
                    deviceInfo.productName = !module.deviceName.trim().isEmpty() ? module.deviceName : 
                                            (!module.modelName.trim().isEmpty() ? module.modelName : "NP40 Device");
                    deviceInfo.manufacturer = "Datalogic";
                    deviceInfo.serialNumber = module.serialNumber;
                    // The MAC stored for output is trimmed, while the connection line built on the
                    // next lines uses the untrimmed value.
                    deviceInfo.macAddress = module.MACaddr.trim();
                    deviceInfo.connectionLine = "NP40:" + module.MACaddr;
                    System.out.println("[ETHERNET_DEVICE]");
                    outputSingleDeviceAsJson(deviceInfo.toSerialDeviceInfo());
                }
                
            }
        } catch (Exception e) {
            debugLog("handleNP40Device", "Error handling NP40 device: " + e.getMessage());
        }
    }
    
   
    /**
     * shutdownNow interrupts running pool tasks, and the method then waits up to 5 seconds for
     * them to end. The detector is marked "Closed" and dropped, so getSharedDetector throws
     * afterwards. Errors are only printed.
     */
    private static void cleanup() {
        try {
            if (executorService != null && !executorService.isShutdown()) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    System.err.println("Warning: Some detection tasks may not have terminated cleanly");
                }
            }
            if (sharedDetector != null) {
                sharedDetector.searchDeviceStatus = DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED;
                sharedDetector = null;
            }
            System.gc();
            Thread.sleep(100);
        } catch (Exception e) {
            System.err.println("Error during cleanup: " + e.getMessage());
        }
    }

  
    /**
     * Guards serial detection against running before initializeDetection.
     */
    private static DeviceConnectionDetectAndMonitor getSharedDetector() {
        if (sharedDetector == null) {
            throw new IllegalStateException("DeviceConnectionDetectAndMonitor not initialized. Call initializeDetection first.");
        }
        return sharedDetector;
    }
    
    /**
     * Prints only when --debug was given, using the format "[DEBUG] method: message".
     */
    private static void debugLog(String method, String message) {
        if (DEBUG_MODE) {
            System.out.println("[DEBUG] " + method + ": " + message);
        }
    }
    
 
    /**
     * Returns null for null input; otherwise it copies identity fields and resolves address and
     * MAC. productName falls back to the device name when empty. isOffline is always false here,
     * deviceType becomes "" when absent, and the OEM flag comes from isOemScanEngine.
     */
    private static EthernetDeviceInfo convertDeviceIdToEthernetInfo(DeviceId deviceId) {
        if (deviceId == null) {
            return null;
        }

        EthernetDeviceInfo info = new EthernetDeviceInfo();
        String productName = deviceId.getProductName();
        String deviceName = deviceId.getName();

        info.productName = !StringUtils.isEmpty(productName) ? productName : deviceName;
        info.manufacturer = "Datalogic";
        info.firmwareVersion = deviceId.getFirmwareRelease();
        info.serialNumber = deviceId.getSerialNumber();
        info.connectionLine = deviceId.getConnectionLine();
        info.configId = deviceId.getConfigId();
        info.deviceType = deviceId.getDeviceType() != null ? 
                         deviceId.getDeviceType().toString() : "";
        info.topModelNumber = deviceId.getTopModelNumber();
        info.deviceId = deviceId.getId();
        
        info.isOffline = false; 
        info.isFRS = deviceId.isFRS();
        info.isOEMDevice = deviceId.isOemScanEngine();
      
        // The IP is the second colon-separated field of a line containing "ETHERNET:". For
        // example, "ETHERNET:A:B" splits into ["ETHERNET","A","B"] and gives "A"; other lines
        // leave ipAddress null.
        if (info.connectionLine != null && info.connectionLine.contains("ETHERNET:")) {
            String[] parts = info.connectionLine.split(":");
            if (parts.length > 1) {
                info.ipAddress = parts[1];
            }
        } 
        
        // The MAC is looked up by the IP just parsed, falling back to the device id. With a null
        // IP, only the device-id pattern check applies.
        info.macAddress = resolveMacFromMap(info.ipAddress, deviceId.getId());
        
        return info;
    }

 
    /**
     * Expects a non-null DeviceId; every caller passes one. It copies the identity fields, derives
     * the baud rate from RS232 lines, and flattens children and OEM HID details into the output
     * record.
     */
    private static SerialDeviceInfo convertDeviceIdToSerialDeviceInfo(DeviceId deviceId) {
        SerialDeviceInfo info = new SerialDeviceInfo();
        info.portName = deviceId.getPortName();
        info.productName = deviceId.getProductName();
        info.manufacturer = "Datalogic";
        info.firmwareVersion = deviceId.getFirmwareRelease();
        info.connectionLine = deviceId.getConnectionLine();
        // For example, "RS232:COM3:9600:N:8:1" gives 9600. A non-numeric third field gives 115200,
        // and non-RS232 lines or lines with fewer than three fields leave the baud rate at 0.
        if (info.connectionLine != null && info.connectionLine.startsWith("RS232:")) {
            String[] parts = info.connectionLine.split(":");
            if (parts.length >= 3) {
                try {
                    info.baudRate = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    info.baudRate = 115200;
                }
            }
        }
        info.serialNumber = deviceId.getSerialNumber();
        info.configId = deviceId.getConfigId();
        info.deviceType = deviceId.getDeviceType() != null ? 
                         deviceId.getDeviceType().toString() : null;
        info.deviceInterface = deviceId.getDeviceInterface() != null ? 
                              deviceId.getDeviceInterface().toString() : null;
        info.topModelNumber = deviceId.getTopModelNumber();
        info.deviceId = deviceId.getId();
        info.isOffline = deviceId.isOffline();
        info.isFRS = deviceId.isFRS();
        info.isOEMDevice = deviceId.isOEMDevice();

        if (deviceId.getChildren() != null && !deviceId.getChildren().isEmpty()) {
            info.hasChildren = true;
            // childrenCount is the raw map size, while the list below drops children with a null
            // id, so the count can exceed the list length.
            info.childrenCount = deviceId.getChildren().size();
            info.children = new ArrayList<>();
            // These diagnostic lines go to standard output, so whoever reads the JSON lines also
            // sees these bracketed lines.
            System.out.println("[convertDeviceIdToSerialDeviceInfo] Device has " + deviceId.getChildren().size() + " children");
            for (String childKey : deviceId.getChildren().keySet()) {
                DeviceId child = deviceId.getChildren().get(childKey);
                
                ChildDeviceInfo childInfo = new ChildDeviceInfo();
                childInfo.deviceId = child.getId();  
                childInfo.serialNumber = child.getSerialNumber();
                childInfo.firmwareVersion = child.getFirmwareRelease();
                childInfo.configId = child.getConfigId();
                childInfo.productName = child.getProductName();
                childInfo.topModelNumber = child.getTopModelNumber();
                
                if (childInfo.deviceId != null) {
                    info.children.add(childInfo);
                    System.out.println("[convertDeviceIdToSerialDeviceInfo]   Child: " + childInfo.deviceId + " - " + childInfo.productName);
                }
            }
        }

        // For OEM devices, the HID path and ids are copied, and deviceInterface is overridden to
        // "USB_OEM".
        if (deviceId.isOEMDevice() && deviceId.getOemDevice() != null) {
            info.oemPath = deviceId.getOemDevice().getPath();
            info.oemPid = deviceId.getOemDevice().getPid();
            info.oemVid = deviceId.getOemDevice().getVid();
            info.oemUsage = deviceId.getOemDevice().getUsage();
            info.deviceInterface = "USB_OEM";
        }
        
        info.portType = deviceId.getPortType() != null ? 
                        deviceId.getPortType().toString() : null;
        info.isServicePort = deviceId.isServicePort;
        return info;
    }
    
   
    /**
     * The single output record for every transport. portName holds a COM name or, for Ethernet, an
     * address. baudRate stays 0 for non-serial devices. isServicePort defaults to true, so records
     * built through EthernetDeviceInfo always report true.
     */
    private static class SerialDeviceInfo {
        String portName;
        String productName;
        String manufacturer;
        String firmwareVersion;
        int baudRate;
        String connectionLine;
        String serialNumber;
        String macAddress;  
        String configId;
        String deviceType;
        String deviceInterface;
        String topModelNumber;
        String deviceId;
        boolean isOffline;
        boolean isFRS;
        boolean isOEMDevice;
      
        String oemPath;
        int oemPid;
        int oemVid;
        int oemUsage;
     
        boolean hasChildren;
        int childrenCount;
        List<ChildDeviceInfo> children;
        
        String portType;
        boolean isServicePort = true;
    }
    
    /**
     * Per-child identity fields; at output, a non-null deviceId gets the suffix "_GUN".
     */
    private static class ChildDeviceInfo {
        String deviceId;
        String serialNumber;
        String firmwareVersion;
        String configId;
        String productName;
        String topModelNumber;
    }
    
    /**
     * Intermediate record for network devices; it reaches output only through toSerialDeviceInfo.
     */
    private static class EthernetDeviceInfo {
        String ipAddress;
        String productName;
        String manufacturer;
        String firmwareVersion;
        String serialNumber;
        String macAddress;
        String connectionLine;
        String configId;
        String deviceType;
        String topModelNumber;
        String deviceId;
        boolean isOffline;
        boolean isFRS;
        boolean isOEMDevice;
      
        /**
         * Moves the address into portName, sets baud rate 0 and sets deviceInterface to
         * "Ethernet". That value makes shouldEmitHhrMaps true for every converted record. portType
         * stays null, so the JSON has no portType key.
         */
        public SerialDeviceInfo toSerialDeviceInfo() {
            SerialDeviceInfo serialInfo = new SerialDeviceInfo();
            serialInfo.portName = this.ipAddress;
            serialInfo.productName = this.productName;
            serialInfo.manufacturer = this.manufacturer;
            serialInfo.firmwareVersion = this.firmwareVersion;
            serialInfo.serialNumber = this.serialNumber;
            serialInfo.macAddress = this.macAddress;
            serialInfo.connectionLine = this.connectionLine;
            serialInfo.configId = this.configId;
            serialInfo.deviceType = this.deviceType;
            serialInfo.topModelNumber = this.topModelNumber;
            serialInfo.deviceId = this.deviceId;
            serialInfo.isOffline = this.isOffline;
            serialInfo.isFRS = this.isFRS;
            serialInfo.isOEMDevice = this.isOEMDevice;
            serialInfo.baudRate = 0;
            serialInfo.deviceInterface = "Ethernet";
            return serialInfo;
        }
    }
    
  
    /**
     * Writes one JSON object per device as a single println. Values are placed between quotes
     * unescaped. A null portName, productName or connectionLine prints as the text null, while the
     * other string fields print as "". The socket map lines are separate println calls, so under
     * concurrent tasks, other output can fall between them and this record.
     */
    private static void outputSingleDeviceAsJson(SerialDeviceInfo device) {
        if (shouldEmitHhrMaps(device)) {
            outputHHRSocketMaps();
        }
        StringBuilder json = new StringBuilder();
        json.append("{");
        
        json.append("\"portName\":\"").append(device.portName).append("\",");
        json.append("\"productName\":\"").append(device.productName).append("\",");
        json.append("\"manufacturer\":\"").append(device.manufacturer != null ? device.manufacturer : "").append("\",");
        json.append("\"firmwareVersion\":\"").append(device.firmwareVersion != null ? device.firmwareVersion : "").append("\",");
        json.append("\"baudRate\":").append(device.baudRate).append(",");
        json.append("\"connectionLine\":\"").append(device.connectionLine).append("\",");
     
        json.append("\"serialNumber\":\"").append(device.serialNumber != null ? device.serialNumber : "").append("\",");
       
        json.append("\"macAddress\":\"").append(device.macAddress != null ? device.macAddress : "").append("\",");
        
        json.append("\"configId\":\"").append(device.configId != null ? device.configId : "").append("\",");
        json.append("\"deviceType\":\"").append(device.deviceType != null ? device.deviceType : "").append("\",");
        json.append("\"deviceInterface\":\"").append(device.deviceInterface != null ? device.deviceInterface : "").append("\",");
        json.append("\"topModelNumber\":\"").append(device.topModelNumber != null ? device.topModelNumber : "").append("\",");
        json.append("\"deviceId\":\"").append(device.deviceId != null ? device.deviceId : "").append("\",");
        json.append("\"isOffline\":").append(device.isOffline).append(",");
        json.append("\"isFRS\":").append(device.isFRS).append(",");
        json.append("\"isOEMDevice\":").append(device.isOEMDevice);
        
        // OEM records always carry hasChildren and childrenCount. Non-OEM records carry them only
        // when children exist, and the check at the children block keeps the keys from appearing
        // twice.
        if (device.isOEMDevice) {
            json.append(",\"oemPath\":\"").append(device.oemPath != null ? device.oemPath : "").append("\",");
            json.append("\"oemPid\":").append(device.oemPid).append(",");
            json.append("\"oemVid\":").append(device.oemVid).append(",");
            json.append("\"oemUsage\":").append(device.oemUsage).append(",");
            json.append("\"hasChildren\":").append(device.hasChildren).append(",");
            json.append("\"childrenCount\":").append(device.childrenCount);
        }
        
        if (device.hasChildren && device.children != null && !device.children.isEmpty()) {
            if (!device.isOEMDevice) {
                json.append(",\"hasChildren\":").append(device.hasChildren).append(",");
                json.append("\"childrenCount\":").append(device.childrenCount);
            }
            json.append(",\"children\":[");
            for (int i = 0; i < device.children.size(); i++) {
                ChildDeviceInfo child = device.children.get(i);
                if (i > 0) {
                    json.append(",");
                }
                json.append("{");
                json.append("\"deviceId\":\"").append(child.deviceId != null ? child.deviceId + "_GUN" : "").append("\",");
                json.append("\"serialNumber\":\"").append(child.serialNumber != null ? child.serialNumber : "").append("\",");
                json.append("\"firmwareVersion\":\"").append(child.firmwareVersion != null ? child.firmwareVersion : "").append("\",");
                json.append("\"configId\":\"").append(child.configId != null ? child.configId : "").append("\",");
                json.append("\"productName\":\"").append(child.productName != null ? child.productName : "").append("\",");
                json.append("\"topModelNumber\":\"").append(child.topModelNumber != null ? child.topModelNumber : "").append("\"");
                json.append("}");
            }
            json.append("]");
        }
        
        // Keys are omitted rather than printed as null: portType appears only when set, and
        // isServicePort only when true.
        if (device.portType != null) {
            json.append(",\"portType\":\"").append(device.portType).append("\"");
        }
        
        if(device.isServicePort){
            json.append(",\"isServicePort\":").append(device.isServicePort);
        }
        
        json.append("}");
        
        System.out.println(json.toString());
    }

    /**
     * True for records marked as Ethernet or whose connection line starts with "ETHERNET:"; false
     * for null.
     */
    private static boolean shouldEmitHhrMaps(SerialDeviceInfo device) {
        if (device == null) return false;
        if (device.deviceInterface != null && device.deviceInterface.equalsIgnoreCase("Ethernet")) return true;
        return device.connectionLine != null && device.connectionLine.startsWith("ETHERNET:");
    }

    /**
     * Prints HHRSocket's shared IP-to-MAC and host-name maps, as filled by the discovery searches.
     * A failure is only logged in debug mode.
     */
    private static void outputHHRSocketMaps() {
        try {
            outputHhrSocketMapLine("[HHR_SOCKET_IP_MAC]", HHRSocket.mapIPpAndMacAddress);
            outputHhrSocketMapLine("[HHR_SOCKET_HOST_NAME]", HHRSocket.mapHostName);
        } catch (Exception e) {
            debugLog("outputHHRSocketMaps", "Failed to output HHRSocket maps: " + e.getMessage());
        }
    }

    /**
     * Output is the prefix followed by key=value pairs joined with ";", both URL-encoded so "="
     * and ";" inside values cannot split a pair. For example, {k1→"v 1"} prints
     * "[HHR_SOCKET_HOST_NAME]k1=v+1". A null or empty map prints the prefix alone.
     */
    private static void outputHhrSocketMapLine(String prefix, Map<String, String> map) {
        StringBuilder line = new StringBuilder();
        line.append(prefix);
        if (map != null && !map.isEmpty()) {
            boolean first = true;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!first) {
                    line.append(";");
                }
                first = false;
                line.append(encodeValue(entry.getKey()))
                    .append("=")
                    .append(encodeValue(entry.getValue()));
            }
        }
        System.out.println(line.toString());
    }

    /**
     * A null value becomes "". URLEncoder.encode with a Charset argument needs Java 10 or later.
     */
    private static String encodeValue(String value) {
        if (value == null) return "";
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The map entry for the IP wins when it is non-empty, and any exception during the lookup is
     * ignored. Next, the device id is used if it has the form of six colon-separated hex pairs,
     * such as "0a:1b:2c:3d:4e:5f"; hyphenated forms do not match. Otherwise the result is "".
     */
    private static String resolveMacFromMap(String ip, String deviceIdStr) {
        if (ip != null && !ip.isEmpty()) {
            try {
                Map<String, String> macMap = HHRSocket.mapIPpAndMacAddress;
                if (macMap != null) {
                    String mac = macMap.get(ip);
                    if (mac != null && !mac.isEmpty()) {
                        return mac;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (deviceIdStr != null && deviceIdStr.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return deviceIdStr;
        }
        return "";
    }
  
}
