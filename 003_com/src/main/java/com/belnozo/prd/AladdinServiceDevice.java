package com.belnozo.prd;

import com.belnozo.model.connection.FunctionalPortType;
import com.belnozo.model.data.eventContent.DeviceDetectionEventContent;
import com.belnozo.model.data.eventContent.SDSPackageStatusEventContent;
import com.belnozo.model.data.eventContent.StatusEventContent;
import com.belnozo.model.data.events.EventType;
import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;
import com.belnozo.model.oem.OEMData;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.sds.EventEmitterFactory;
import com.belnozo.model.sds.connection.BaseConnection;
import com.belnozo.model.sds.connection.HostConnection;
import com.belnozo.model.sds.connection.ServiceConnection;
import com.belnozo.model.sds.device.DeviceCommand;
import com.belnozo.model.sds.device.DeviceDTO;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.service.telemetry.ComHostTelemetryQueryService;
import com.belnozo.service.telemetry.TelemetryQueryService;
import com.belnozo.utilities.ByteUtils;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.smart.hhr.ccf.IFType;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.FileUtil;
import legacy.smart.util.HexUtil;

import org.apache.commons.lang.ArrayUtils;

public class AladdinServiceDevice {
    

    private static final String CLASS_NAME = AladdinServiceDevice.class.getSimpleName();
    private String id;
    private String productName;
    private String model;
    private String configId;
    private String firmwareRelease;
    private String serialNumber;
    private DeviceInterface deviceInterface;
    private LinkedHashMap<String, BaseConnection> connections = new LinkedHashMap<>();

    private DeviceType deviceType = DeviceType.HHS;
    private DeviceId deviceId = null;
    private final Object lockConnectionObject = new Object();
    // Child devices: cradle, FRS devices
    private LinkedHashMap<String, DeviceId> children;
    private String activeInterface = "";
    private LinkedHashMap<String, String> childrenFRS = new LinkedHashMap<>();

    // Firmware upgrade lock management
    private volatile boolean isUpgradeInProgress = false;
    private final Object upgradeLockObject = new Object();

    private final String BASE_STRING = "base";
    
    // Functional interface for device removal callback
    @FunctionalInterface
    public interface DeviceRemovalCallback {
        void onDeviceRemoval(String deviceId);
    }
    
    // Device removal callback
    private DeviceRemovalCallback removalCallback = null;
    
    // Current command tracking for mutual exclusivity
    private volatile DeviceCommand currentCommand = null;
    private volatile long commandStartTime = 0;
    private final Object commandLockObject = new Object();

    public AladdinServiceDevice(LinkedHashMap<String, BaseConnection> connections) {
        this.connections = connections;
    }


    public AladdinServiceDevice(DeviceId deviceId) {

        String connectionString = deviceId.getConnectionLine();
        this.deviceId = deviceId;
        populateDeviceId(deviceId);
        byte[] _bytesReceived = null;
        BaseConnection _connection = null;

        if (deviceInterface.equals(DeviceInterface.USB_COM)) {
            Connection connectionMuseo = null;
            try {
                connectionMuseo = Connection.get(connectionString);
                if (deviceType.equals(DeviceType.FRS)) {
                    if (deviceId.getPortType().equals(FunctionalPortType.SERVICE_PORT)) {
                        // Get serial number
                        if (this.serialNumber == null) {
                            _bytesReceived = Connection.sendCommandToFRSConnection(connectionMuseo, DeviceFRS.READ_SERIAL);
                            if (DeviceFRS.commandSuccess(_bytesReceived)) {
                                this.serialNumber = new String(DeviceFRS.trim(_bytesReceived));
                            }
                        }

                        // Get device id
                        if (this.id == null) {
                            this.id = this.serialNumber;
                        }

                        // Get configId
                        if (this.configId == null) {
                            byte[] getConfigCmd = ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM, DeviceFRS.CI_CONFIGURATION_FILE_ID);
                            _bytesReceived = Connection.sendCommandToFRSConnection(connectionMuseo, getConfigCmd);
                            if (DeviceFRS.commandSuccess(_bytesReceived)) {
                                this.configId = HexUtil.byteArrayToHexString(_bytesReceived);
                                this.configId = this.configId.replace("0x", "");
                                this.configId = this.configId.replace(" ", "");
                            }
                        }

                        // Get model
                        if (this.model == null) {
                            _bytesReceived = Connection.sendCommandToFRSConnection(connectionMuseo, DeviceFRS.READ_MODEL);
                            if (DeviceFRS.commandSuccess(_bytesReceived)) {
                                this.model = new String(DeviceFRS.trim(_bytesReceived));
                            }
                        }
                    }
                }
                else {
                    connectionMuseo.setMuseo(true);

                    if (this.id == null || this.configId == null) {
                        TelemetryQueryService telemetryQueryService = new ComHostTelemetryQueryService(connectionString);
                        List<TelemetryParameter> telemetryParameters = telemetryQueryService.queryInfo();
                        
                        if (telemetryParameters != null) {
                            InfoCommand infoCommand = new InfoCommand(telemetryParameters, DeviceNodeType.ROOT_DEVICE);
                            DeviceId devId = new DeviceId(infoCommand);
                            populateDeviceId(devId);
                        }
                    }

                    if(this.id == null || this.configId == null){

                        Thread.sleep(2000);

                        String cmdConfg = "$S";
                        connectionMuseo.sendReceive(cmdConfg);
                        
                        String configrationID = connectionMuseo.sendReceive("$yF");
                        if(configrationID != null){
                            this.configId = configrationID;
                            this.configId = this.configId.replace("$>", "");
                        }
                            
                        // Get serial number and ID if not set
                        if (this.serialNumber == null || this.serialNumber.isEmpty()) {
                            String serialNumberStr = connectionMuseo.sendReceive("$nS");
                            this.serialNumber =  TextUtils.hexToAscii(serialNumberStr);
                            this.id = this.serialNumber;
                        }
                        
                        String cmdExitMenu = "$s";
                        connectionMuseo.send(cmdExitMenu);
                        Thread.sleep(500);
                    }

                }

            }
            catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
            finally {
                // Release the port used for the queries above (shutDown alone frees serial ports only)
                try {
                    if (connectionMuseo != null) {
                        connectionMuseo.close();
                        Connection.shutDown(deviceId.getPortName());
                    }
                }
                catch (Exception e) {
                    Log.error(CLASS_NAME, e.getMessage());
                }
            }
        }
        else if (!connectionString.contains("ETHERNET")) {
            if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                this.deviceInterface = DeviceInterface.USB_OEM;
            }
        }        

        if(this.productName.toLowerCase().contains("magellan")){
            this.deviceType = DeviceType.FRS;
        }
        
        if(this.productName.toLowerCase().contains(this.BASE_STRING)) {
            if (this.serialNumber != null) {
                this.id = this.serialNumber + "_" + this.BASE_STRING.toUpperCase();
            }
            recollectBaseChargerChildren();
        }
        
        // Set up connection for new device
        if (this.deviceInterface.equals(DeviceInterface.USB_OEM) || deviceId.isServicePort == false) {
            // OEM Host Connection interface
            _connection = new HostConnection(connectionString, id, deviceType, deviceInterface, children, lockConnectionObject, deviceId.getOemDevice());
        }
        else {
            // COM Service Connection interface
            _connection = new ServiceConnection(connectionString, id, deviceType, deviceInterface, children, lockConnectionObject);
        }

        Set<String> connectionStrings = this.connections.keySet();
        boolean isAddedConnection = false;
        for (String str : connectionStrings) {
            if (connectionString.equalsIgnoreCase(str)) {
                isAddedConnection = true;
            }
        }
        if (!isAddedConnection) {
            this.connections.put(connectionString, _connection);
        }
    }
    
    /**
     * Populate id and device information from DeviceId object
     * @param deviceId
     */
    private void populateDeviceId(DeviceId deviceId) {
        if (this.productName == null || this.productName.isEmpty()) {
            this.productName = deviceId.getProductName();
        }

        if (this.model == null || this.model.isEmpty()) {
            this.model = deviceId.getTopModelNumber();
        }

        if (this.configId == null || this.configId.isEmpty()) {
            this.configId = deviceId.getConfigId();
        }

        if (this.firmwareRelease == null || this.firmwareRelease.isEmpty()) {
            this.firmwareRelease = deviceId.getFirmwareRelease();
        }

        if (this.id == null || this.id.isEmpty()) {
            this.id = deviceId.getId();
        }
        if (this.serialNumber == null || this.serialNumber.isEmpty()) {
            this.serialNumber = deviceId.getSerialNumber();
        }
        if (this.deviceInterface == null) {
            this.deviceInterface = deviceId.getDeviceInterface();
            if (this.deviceInterface == null) {
                this.deviceInterface = DeviceInterface.USB_COM;
            }
        }
        this.deviceType = deviceId.getDeviceType();

        if(this.productName.toLowerCase().contains(this.BASE_STRING) && this.serialNumber != null) {
            this.id = this.serialNumber + "_" + this.BASE_STRING.toUpperCase();
        }

        if (!deviceId.getChildren().isEmpty()) {
            LinkedHashMap<String, DeviceId> rekeyedChildren = new LinkedHashMap<>();

            for(String childId : new ArrayList<>(deviceId.getChildren().keySet())) {
                DeviceId childDeviceId = deviceId.getChildren().get(childId);
                String childKey = childDeviceId.getId();
                if (childDeviceId.getSerialNumber().isEmpty()) {
                    childDeviceId.setSerialNumber(childDeviceId.getId());
                }
                switch (childDeviceId.getDeviceNodeType()) {
                    case GRADLE_LINKED_DEVICE -> {
                        // Suffix the ID of cradle-linked children
                        childDeviceId.setId(childDeviceId.getId() + "_GUN");
                        childKey = childDeviceId.getId();
                    }
                    case FRS_LINKED_DEVICE -> {
                        // Keep the original key for FRS-linked children
                        childKey = childId;
                    }
                }

                rekeyedChildren.put(childKey, childDeviceId);
            }

            if (rekeyedChildren.size() > 0) {
                this.children = rekeyedChildren;
            }
        }
    }

    private void recollectBaseChargerChildren() {
        final Runnable runnableCaptureBarcode = () -> {
            try {
                int[] delays = {10000, 20000, 30000};
                int accumulatedDelay = 0;
                int cachedTeleCount = 0;

                Set<String> previousChildrenIds = new HashSet<>();
                if (this.children != null) {
                    previousChildrenIds.addAll(this.children.keySet());
                }

                for (int delay : delays) {
                    Thread.sleep(delay);
                    accumulatedDelay += delay;

                    BaseConnection connection = null;
                    if (this.deviceType.equals(DeviceType.FRS)) {
                        if (getServiceConnection() != null && this.id.equals(this.id)) {
                            connection = getServiceConnection();
                        }
                        else {
                            connection = getHostConnection();
                        }
                    } else if (this.deviceType.equals(DeviceType.HHS)) {
                        if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                            connection = getHostConnection();
                        } else {
                            connection = getServiceConnection();
                        }
                    }

                    if(null != connection && connection.getConnectionString() != null) {
                        log("Running Base Charger children query at " + accumulatedDelay / 1000 + " seconds...");

                        // Query List<TelemetryParameter>
                        List<TelemetryParameter> telemetryParameters = connection.queryInfo(getId());

                        if (null != telemetryParameters) {
                            if (telemetryParameters.size() != cachedTeleCount) {
                                // Create InfoCommand object from raw List<TelemetryParameter> object
                                InfoCommand infoCommand = new InfoCommand(telemetryParameters, DeviceNodeType.ROOT_DEVICE);
                                // Create DeviceId object from InfoCommand object
                                DeviceId devId = new DeviceId(infoCommand);
                                populateDeviceId(devId);

                                cachedTeleCount = telemetryParameters.size();
                                // Report children not seen before
                                if (null != this.children && !this.children.isEmpty()) {
                                    for (DeviceId childDevice : this.children.values()) {
                                        if (null != childDevice && null != childDevice.getId() && !previousChildrenIds.contains(childDevice.getId())) {
                                            log(">> New Child Device Discovered: " + childDevice.getId() + " <<");
                                            updateConnectionChildren(connection.getConnectionString(), this.children);

                                            // Emit device connection event
                                            final DeviceDetectionEventContent      childDetectionEventContent = new DeviceDetectionEventContent("DEVICE_CONNECTED", childDevice.getId(), childDevice.getProductName(), childDevice.getTopModelNumber(), childDevice.getDeviceType().toString(), getId());
                                            EventEmitterFactory.getInstance().getAladdinDeviceDetectionEmitter().emit(childDetectionEventContent);

                                            // Emit child device connection status event
                                            final StatusEventContent childStatusContent = new StatusEventContent(EventType.DEVICE_CONNECTION_STATUS, "true", childDevice.getId(), "Child device connected " + childDevice.getId());
                                            EventEmitterFactory.getInstance().getAladdinStatusEmitter().emit(childStatusContent);
                                            
                                            previousChildrenIds.add(childDevice.getId());
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        log("[ERROR] Service connection is not ready or lost. Stopping children query.");
                    }
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.error(CLASS_NAME, e.getMessage());
            }
        };
        final Thread threadCaptureBarcode = new Thread(runnableCaptureBarcode);
        threadCaptureBarcode.start();
    }

    private BaseConnection selectConnection(String id) {
        BaseConnection serviceConnection = getServiceConnection();
        if (this.deviceType.equals(DeviceType.FRS)) {
            return (serviceConnection != null && this.id.equals(id)) ? serviceConnection : getHostConnection();
        } else if (this.deviceType.equals(DeviceType.HHS)) {
            return this.deviceInterface.equals(DeviceInterface.USB_OEM) ? getHostConnection() : serviceConnection;
        }
        return null;
    }

    private Map<String, String> executeIhsCommand(String id, DeviceCommand command) throws Exception {
        if (!waitForUpgradeCompletion(5000)) {
            log("Cannot execute " + command + ": firmware upgrade in progress");
            Map<String, String> errorMap = new LinkedHashMap<>();
            errorMap.put("All", "Device unavailable: firmware upgrade in progress");
            return errorMap;
        }

        long startTime = System.currentTimeMillis();
        log("[TIMING] executeIhsCommand START cmd=" + command + ", scanBarcode active=" + isScanBarcodeActive());
        synchronized (this.lockConnectionObject) {
            setCurrentCommand(command);
            try {
                if (isUpgradeInProgress()) {
                    log("Cannot " + command.getDescription() + ": firmware upgrade started during operation");
                    Map<String, String> errorMap = new LinkedHashMap<>();
                    errorMap.put("All", "Device unavailable: firmware upgrade in progress");
                    return errorMap;
                }

                BaseConnection connection = selectConnection(id);

                if(null == connection ) {
                    log("Fail to execute " + command + ": connection null");
                    Map<String, String> errorMap = new LinkedHashMap<>();
                    errorMap.put("All", "Device unavailable");
                    return errorMap;
                }

                Map<String, String> resMap  = new LinkedHashMap<>();
                try {
                    resMap = getIhsByCommand(connection, id, command);
                    String resValue = resMap.containsKey("All") ? resMap.get("All") : resMap.get("MQTT");
                    log("[TIMING] executeIhsCommand received result, took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (resValue != null ? resValue.length() : 0));

                    log("Received " + connection.getPortName() + ": " + resValue);

                    if(null == resValue || resValue.isEmpty()) {
                        resMap = retryWithHostConnection(id, command);
                    }
                } catch (Exception e) {
                    resMap = retryWithHostConnection(id, command);
                }

                if (resMap == null || resMap.isEmpty()) {
                    resMap.put("All", "Device unavailable");
                }

                return resMap;
            } finally {
                clearCurrentCommand();
            }
        }
    }

    private Map<String, String> retryWithHostConnection(String id, DeviceCommand command) {
        Map<String, String> res;
        String filterConfig = ConfigProps.get().getConnectionFilter();
        if (filterConfig.toUpperCase().contains("ALL") && this.deviceType.equals(DeviceType.FRS)) {
            log("Retry to execute " + command + " with Host Connection");
            BaseConnection connection = getHostConnection();
            if (connection != null) {
                try {
                    res = getIhsByCommand(connection, id, command);
                    String resValue = res.containsKey("All") ? res.get("All") : res.get("MQTT");
                    log("Retry Received " + connection.getPortName() + ": " + resValue);
                } catch (Exception e) {
                    res = new LinkedHashMap<>();
                    res.put("All", "Command execution failed.");
                }
            } else {
                res = Map.of("All", "Command execution failed.");
            }
        } else {
            res = new LinkedHashMap<>();
            res.put("All", "Command execution failed.");
        }
        return res;
    }

    private Map<String, String> getIhsByCommand(BaseConnection connection, String id, DeviceCommand command) throws Exception {
        Map<String, String> resultMap = new LinkedHashMap<>();

        byte[] result = null;
        switch (command) {
            case GET_INFO:
                result = connection.getInfo(id);
                break;
            case GET_HEALTH:
                result = connection.getHealth(id);
                break;
            case GET_STATS:
                result = connection.getStats(id);
                break;
            default:
                resultMap.put("All", "Command execution failed.");
                return resultMap;
        }

        String resultStr = (result != null) ? new String(result) : "";
        if (connection.isOemConnection()) {
            String mqttRes = processPayload(result);
            log("[getIhsByCommand] MQTT: " + mqttRes);
            log("[getIhsByCommand] HTTP: " + resultStr);
            resultMap.put("MQTT", processPayload(result));
            resultMap.put("HTTP", resultStr);
        } else {
            resultMap.put("All", resultStr);
        }
        return resultMap;
    }

    private String processPayload (byte[] data) {
        String resultStr = (data != null) ? new String(data) : "";
        try {
            if (data.length < 7) {
                return resultStr;
            }

            // Only parse payloads with byte 5 == 0x01 and byte 6 == 0x02 or 0x04
            int byte6 = data[6] & 0xFF;

            int byte5 = data[5] & 0xFF;
            if (byte5 != 0x01) {
                return resultStr;
            }

            if (byte6 != 0x02 && byte6 != 0x04) {
                return resultStr;
            }

            StringBuilder result = new StringBuilder();

            for (int i = 0; i < data.length; i += OEMData.PACKET_LENGTH) {

                int end = Math.min(i + OEMData.PACKET_LENGTH, data.length);

                int blockStart = i + 5;

                if (blockStart >= end) continue;

                int lastNonZero = end - 1;
                while (lastNonZero >= blockStart && data[lastNonZero] == 0) {
                    lastNonZero--;
                }

                for (int j = blockStart; j <= lastNonZero; j++) {
                    result.append((char) (data[j] & 0xFF));
                }
            }
            return result.toString();
        } catch (Exception e) {
            log("Cannot processPayload " + this.id + " " + e.getMessage());
            return resultStr;
        }
    }

    public Map<String, String> getInfo(String id) {
        try {
            Map<String, String> resMap = executeIhsCommand(id, DeviceCommand.GET_INFO);
            String res = resMap.containsKey("All") ? resMap.get("All") : resMap.get("MQTT");
            if (res != null && !res.contains("Device unavailable")) {
                setActiveInterface(res, id);
                updateFrsChildrenIfNeeded(id, res);
            }
            return resMap;
        } catch (Exception e) {
            log("Cannot getInfo from device " + id + " " + e.getMessage());
            return Map.of("All", "Command execution failed.");
        }
    }

    public Map<String, String> getHealth(String id) {
        try {
            return executeIhsCommand(id, DeviceCommand.GET_HEALTH);
        } catch (Exception e) {
            log("Cannot getHealth from device " + id + " " + e.getMessage());
            return Map.of("All", "Command execution failed.");
        }
    }

    public Map<String, String> getStats(String id) {
        try {
            return executeIhsCommand(id, DeviceCommand.GET_STATS);
        } catch (Exception e) {
            log("Cannot getStats from device " + id + " " + e.getMessage());
            return Map.of("All", "Command execution failed.");
        }
    }

    private void updateFrsChildrenIfNeeded(String id, String res) {
        if (!this.deviceType.equals(DeviceType.FRS) || getHostConnection() == null || res.isEmpty() || this.id.equals(id)) {
            return;
        }
        String frsLinkedIF = getFrsLinkedInterface(getHostConnection(), id, res);
        if (!frsLinkedIF.isEmpty()) {
            if (childrenFRS == null) {
                childrenFRS = new LinkedHashMap<>();
            }
            if (!childrenFRS.containsKey(id)) {
                childrenFRS.put(id, frsLinkedIF);
                log("Added new FRS child: " + id + " with interface: " + frsLinkedIF);
            }
        }
    }

    public String sendCustomHostCommand(String id, String cmd) throws Exception {
        // Wait for any upgrade to complete
        if (!waitForUpgradeCompletion(5000)) {
            log("Cannot send custom host command: firmware upgrade in progress");
            return "Device unavailable: firmware upgrade in progress";
        }

        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.CUSTOM_HOST_COMMAND);
            try {

                long startTime = System.currentTimeMillis();

                if (isUpgradeInProgress()) {
                    log("Cannot send custom host command: firmware upgrade started during operation");
                    return "Device unavailable: firmware upgrade in progress";
                }

                BaseConnection connection = null;
                String res = null;

                boolean isOemCmd = ByteUtils.checkByteArrayString(cmd);

                if (this.deviceType.equals(DeviceType.FRS)) {
                    if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                        if (isOemCmd) {
                            connection = getHostConnection();
                        } else {
                            log("Cannot send non-OEM command on OEM host");
                        }
                    } else if (this.deviceInterface.equals(DeviceInterface.USB_COM)) {
                        if (isOemCmd) {
                            log("Cannot send OEM command on USB-COM host");
                        } else {
                            connection = getHostConnection();
                        }
                    }

                } else if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                    if (isOemCmd) {
                        connection = getHostConnection();
                    } else {
                        log("Cannot send non-OEM command on OEM host");
                    }
                } else if (this.deviceInterface.equals(DeviceInterface.USB_COM)) {
                    if (isOemCmd) {
                        log("Cannot send OEM command on USB-COM host");
                    } else {
                        connection = getServiceConnection();
                    }
                }


                if (connection != null) {
                    log("Custom Host Send: " + cmd);
                    res = connection.sendCustomCommand(id,cmd);
                    log("[TIMING] sendCustomHostCommand END took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (res != null ? res.length() : 0));
                    log("Received: " + res);
                }
                else {
                    log("Fail send command: connection null");
                    return "Connection is null";
                }

                return res;
            } finally {
                clearCurrentCommand();
            }
        }
    }

    public String sendCustomServiceCommand(String id, String cmd) throws Exception {
        // Wait for any upgrade to complete
        if (!waitForUpgradeCompletion(5000)) {
            log("Cannot send custom service command: firmware upgrade in progress");
            return "Device unavailable: firmware upgrade in progress";
        }

        long startTime = System.currentTimeMillis();
        log("[TIMING] sendCustomServiceCommand START cmd='" + cmd + "', scanBarcode active=" + isScanBarcodeActive());
        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.CUSTOM_SERVICE_COMMAND);
            try {

                if (isUpgradeInProgress()) {
                    log("Cannot send custom service command: firmware upgrade started during operation");
                    return "Device unavailable: firmware upgrade in progress";
                }

                BaseConnection connection = null;
                String res = null;

                boolean isOemCmd = ByteUtils.checkByteArrayString(cmd);

                if (isOemCmd) {
                    log("Cannot send OEM command on service port");
                }
                else {
                    connection = getServiceConnection();
                    if (connection != null) {
                        log("Custom Service Send: " + cmd);
                        res = connection.sendCustomCommand(id,cmd);
                        log("Received: " + res);
                    }
                    else {
                        log("Fail send command: connection null");
                    }
                }

                return res;
            } finally {
                clearCurrentCommand();
            }
        }
    }


    public String reset(String id) throws Exception {
        // Wait for any upgrade to complete
        if (!waitForUpgradeCompletion(5000)) {
            log("Cannot reset device: firmware upgrade in progress");
            return "Device unavailable: firmware upgrade in progress";
        }

        String result = null;

        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.RESET);
            try {

                if (isUpgradeInProgress()) {
                    log("Cannot reset device: firmware upgrade started during operation");
                    return "Device unavailable: firmware upgrade in progress";
                }

                BaseConnection connection = null;
                if (this.deviceType.equals(DeviceType.FRS)) {
                    if (getServiceConnection() != null && this.id.equals(id)) {
                        connection = getServiceConnection();
                    }
                    else {
                        connection = getHostConnection();
                    }
                }
                else {
                    if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                        connection = getHostConnection();
                    }
                    else {
                        connection = getServiceConnection();
                    }
                }

                if (connection != null) {
                    connection.reset(id);
                    result = ""; // Indicate success

                    // Auto-remove the device after successful reset
                    log("Device reset successful, triggering automatic removal");
                    if (removalCallback != null) {
                        String deviceIdToRemove = (id != null && !id.isEmpty()) ? id : this.id;
                        try {
                            removalCallback.onDeviceRemoval(deviceIdToRemove);
                            log("Device removal callback executed for: " + deviceIdToRemove);
                        } catch (Exception e) {
                            log("Error during device removal callback: " + e.getMessage());
                            Log.error(CLASS_NAME, e.getMessage());
                        }
                    } else {
                        log("Warning: No removal callback set, device will not be automatically removed");
                    }

                } else {
                    log("Fail send reset: connection null");
                }
            } finally {
                clearCurrentCommand();
            }
        }
        return result;
    }

    public void beep(String id) throws Exception {
        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.BEEP);
            try {
                BaseConnection connection = null;
                if (this.deviceType.equals(DeviceType.FRS)) {
                    if (getServiceConnection() != null && this.id.equals(id)) {
                        connection = getServiceConnection();
                    }
                    else {
                        connection = getHostConnection();
                    }
                }
                else {
                    if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                        connection = getHostConnection();
                    }
                    else {
                        connection = getServiceConnection();
                    }
                }
                if (connection != null) {
                    connection.beep(id);
                }
                else {
                    log("Fail send beep: connection null");
                }
            } finally {
                clearCurrentCommand();
            }
        }
    }

    public String readDeviceConfig() throws Exception {
        // Wait for any upgrade to complete
        if (!waitForUpgradeCompletion(5000)) {
            log("Cannot read device config: firmware upgrade in progress");
            return "Device unavailable: firmware upgrade in progress";
        }

        long startTime = System.currentTimeMillis();
        log("[TIMING] readDeviceConfig START, scanBarcode active=" + isScanBarcodeActive());
        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.READ_CONFIG);
            try {

                if (isUpgradeInProgress()) {
                    log("Cannot read device config: firmware upgrade started during operation");
                    return "Device unavailable: firmware upgrade in progress";
                }

                String result = null;
                ServiceConnection serviceConnection = null;
                if (this.deviceType.equals(DeviceType.FRS)) {
                    serviceConnection = getServiceConnection();
                }
                else {
                    if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                        log("Cannot read config on HHS OEM");
                        return "Read config is not supported for HHS OEM Interface";
                    }
                    else {
                        serviceConnection = getServiceConnection();
                    }
                }

                if (serviceConnection != null) {
                    result = serviceConnection.readDeviceConfig();
                    log("[TIMING] readDeviceConfig END took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (result != null ? result.length() : 0));
                }
                else {
                    log("Read config error: connection null");
                    return "Connection is null";
                }

                log("End read config, result: " + result);
                return result;
            } finally {
                clearCurrentCommand();
            }
        }
    }

    public Boolean writeDeviceConfig(String config) throws Exception {
        return writeDeviceConfig(config, false);
    }

    public Boolean writeDeviceConfig(String config, boolean isSDSPackageConfig) throws Exception {
        // Wait for any upgrade to complete
        if (!waitForUpgradeCompletion(5000)) {
            log("Cannot write device config: firmware upgrade in progress");
            emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_DEVICE_NOT_READY, "Device unavailable: firmware upgrade in progress");
            return false;
        }

        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.WRITE_CONFIG);
            try {

                if (isUpgradeInProgress()) {
                    log("Cannot write device config: firmware upgrade started during operation");
                    emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_DEVICE_NOT_READY, "Device unavailable: firmware upgrade in progress");
                    return false;
                }

                Boolean result = false;
                ServiceConnection serviceConnection = null;
                if (this.deviceType.equals(DeviceType.FRS)) {
                    serviceConnection = getServiceConnection();
                }
                else {
                    if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                        log("Cannot write config on HHS OEM");
                        emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_FAILED, "SDS package config write failed: Cannot write config on HHS OEM device: " + this.id);
                    }
                    else {
                        serviceConnection = getServiceConnection();
                    }
                }

                if (serviceConnection != null) {
                    log("Start write config");

                    emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_WAITING, "TURN OFF scan barcode for " + this.id);
                    disableScanBarcode();

                    try {
                        result = serviceConnection.writeDeviceConfig(config, isSDSPackageConfig);
                    } finally {
                        emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_WAITING, "TURN ON scan barcode for " + this.id);
                        enableScanBarcode();
                    }
                }
                else {
                    log("Write config error: connection null");
                    emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_FAILED, "SDS package config write failed: connection null for device: " + this.id);
                }

                log("End write config, result: " + result);
                return result;
            } finally {
                clearCurrentCommand();
            }
        }
    }

    public HostConnection getHostConnection() {
        final Set<String> conKeys = this.connections.keySet();
        for (String conStr : conKeys) {
            final BaseConnection connection = this.connections.get(conStr);
            if (connection instanceof HostConnection) {
                return (HostConnection)connection;
            }
        }
        return null;
    }

    public ServiceConnection getServiceConnection() {
        final Set<String> conKeys = this.connections.keySet();
        for (String conStr : conKeys) {
            final BaseConnection connection = this.connections.get(conStr);
            if (connection instanceof ServiceConnection) {
                return (ServiceConnection)connection;
            }
        }
        return null;
    }

    private void toggleScanner(String id, boolean enable) throws Exception {
        BaseConnection connection = null;
        synchronized (this.lockConnectionObject) {
            if (this.deviceType.equals(DeviceType.FRS)) {
                log("FRS toggleScanner getServiceConnection");
                connection = getServiceConnection();
                if (connection == null && this.id.equals(id)) {
                    log("FRS toggleScanner connection null ==> getHostConnection");
                    connection = getHostConnection();
                }
            }
            else {
                if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                    connection = getHostConnection();
                }
                else {
                    connection = getServiceConnection();
                }
            }
            if (connection != null) {
                connection.toggleScanner(id, enable);
            }
            else {
                log("Toggle scanner error: connection null");
            }
        }
    }

    public void enableScanner(String id) throws Exception {
        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.ENABLE_SCANNER);
            try {
                toggleScanner(id, true);
            } finally {
                clearCurrentCommand();
            }
        }
    }


    public void disableScanner(String id) throws Exception {
        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.DISABLE_SCANNER);
            try {
                toggleScanner(id, false);
            } finally {
                clearCurrentCommand();
            }
        }
    }

    /**
     * Helper method to emit SDS status event for this device
     * @param isSDSPackageConfig - whether this is an SDS package configuration
     * @param status - the SDS package status to emit
     * @param message - optional message to include with the status
     */
    private void emitSDSStatusEvent(boolean isSDSPackageConfig, SDSPackageStatus status, String message) {
        emitSDSStatusEvent(isSDSPackageConfig, status, message, null);
    }

    /**
     * @param isSDSPackageConfig - whether this is an SDS package configuration
     * @param status - the SDS package status to emit
     * @param message - optional message to include with the status
     * @param isMessageToPublish - whether to publish the message (null for default behavior)
     */
    private void emitSDSStatusEvent(boolean isSDSPackageConfig, SDSPackageStatus status, String message, Boolean isMessageToPublish) {
        if (isSDSPackageConfig && this.id != null) {
            final SDSPackageStatusEventContent eventContent;
            if (isMessageToPublish != null) {
                eventContent = new SDSPackageStatusEventContent(status, this.id, message, isMessageToPublish);
            } else {
                eventContent = new SDSPackageStatusEventContent(status, this.id, message);
            }
            EventEmitterFactory.getInstance().getAladdinStatusEmitter().emit(eventContent);
        }
    }

    public Boolean writeCCF(String ccfFileFullPath, boolean isSDSPackageConfig) {
        final String emptyNoti = "CCF file path is empty or null";
        final String notexistNoti = "CCF file does not exist or is not a file: ";

        Boolean result = false;
        emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_WAITING, "SDS package CCF write started for device: " + this.id);
        if (ccfFileFullPath == null || ccfFileFullPath.isEmpty()) {
            Log.debug(CLASS_NAME, emptyNoti);
            emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_FAILED, "SDS package CCF write failed" + emptyNoti);
            return false;
        }
        else {
            ccfFileFullPath = ccfFileFullPath.replace("\"", "");
            final File CCFFirmwareData = new File(ccfFileFullPath);
            if (!CCFFirmwareData.exists() || !CCFFirmwareData.isFile()) {
                Log.debug(CLASS_NAME, notexistNoti + ccfFileFullPath);
                emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_FAILED, "SDS package CCF write failed: " + notexistNoti + ccfFileFullPath);
                return false;
            }

            log("Loaded file: " + CCFFirmwareData.getAbsolutePath());

            // load CCF file data as text string
            try {
                final String ccfData = FileUtil.readFully(CCFFirmwareData);

                if (ccfData != null) {
                    // Send CCF to device
                    final Boolean configExecResult = writeDeviceConfig(ccfData, isSDSPackageConfig);
                    log("Result: " + configExecResult);
                    result = configExecResult;
                }
            } catch (Exception x) {
                x.printStackTrace();
                log("LOAD FILE ERROR: " + x.getMessage());
                emitSDSStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_FAILED, "SDS package CCF write failed with error: " + x.getMessage());
                return result;
            }
        }
        return result;
    }

    public void enableScanBarcode() {
        BaseConnection connection = null;
        if (this.deviceType.equals(DeviceType.FRS)) {
            connection = getHostConnection();
        }
        else {
            if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                connection = getHostConnection();
            }
            else {
                connection = getServiceConnection();
            }
        }
        if (connection != null) {
            log("TURN ON scan barcode");
            connection.enableScanBarcode();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
                Log.error(AladdinServiceDevice.CLASS_NAME, ex.getMessage());
            }
        }
        else {
            log("TURN ON scan barcode fail: connection null");
        }
    }

    public void disableScanBarcode() {
        BaseConnection connection = null;
        if (this.deviceType.equals(DeviceType.FRS)) {
            connection = getHostConnection();
        }
        else {
            if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                connection = getHostConnection();
            }
            else {
                connection = getServiceConnection();
            }
        }
        if (connection != null) {
            log("TURN OFF scan barcode");
            connection.disableScanBarcode();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
                Log.error(AladdinServiceDevice.CLASS_NAME, ex.getMessage());
            }
        }
        else {
            log("TURN OFF scan barcode fail: connection null");
        }
    }

    public void sendTwoWayHostCommandResponse(String sendingData) {
        synchronized (this.lockConnectionObject) {
            BaseConnection connection = null;
            if (this.deviceType.equals(DeviceType.FRS)) {
                connection = getHostConnection();
            }
            else {
                if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                    connection = getHostConnection();
                }
                else {
                    connection = getServiceConnection();
                }
            }
            if (connection != null) {
                byte[] dataToSend = parseTwoWayHostData(sendingData);
                if (dataToSend != null && dataToSend.length > 0) {
                    String rawData = new String(dataToSend, StandardCharsets.ISO_8859_1);
                    log("Two-way host send [" + sendingData + "] -> " + HexUtil.byteArrayToHexString(dataToSend));
                    connection.send(rawData);
                } else {
                    log("Invalid two-way host data: " + sendingData);
                }
            }
            else {
                log("Fail send label: connection null");
            }
        }
    }

    private byte[] parseTwoWayHostData(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        
        // Check whether the whole string is an escape sequence
        if (ByteUtils.checkByteArrayString(data)) {
            // The whole string is an escape sequence
            byte[] escapeBytes = ByteUtils.byteArrayStringToByteArray(data);
            return ensureTrailingCR(escapeBytes);
        }
        
        // Check whether an escape sequence follows plain text
        int escapeStart = findEscapeSequenceStart(data);
        if (escapeStart > 0) {
            // Plain text followed by an escape sequence
            String textPart = data.substring(0, escapeStart);
            String escapePart = data.substring(escapeStart).trim();
            
            byte[] textBytes = textPart.getBytes(StandardCharsets.ISO_8859_1);
            
            // Check whether the trailing part is a valid escape sequence
            if (ByteUtils.checkByteArrayString(escapePart)) {
                byte[] escapeBytes = ByteUtils.byteArrayStringToByteArray(escapePart);
                byte[] combined = ArrayUtils.addAll(textBytes, escapeBytes);
                return ensureTrailingCR(combined);
            } else {
                // Invalid trailing part: send only the plain text part
                log("Invalid escape sequence portion in mixed mode: " + escapePart);
                return ensureTrailingCR(textPart.getBytes(StandardCharsets.ISO_8859_1));
            }
        } else {
            // Plain text only
            byte[] textBytes = data.getBytes(StandardCharsets.ISO_8859_1);
            return ensureTrailingCR(textBytes);
        }
    }
    
    /**
     * Find where the trailing escape sequence starts in a mixed string
     * @param data the whole data string
     * @return index of the " 0x" that starts the escape sequence, or -1 if none is found
     */
    private int findEscapeSequenceStart(String data) {
        for (int index = 0; (index = data.indexOf(" 0x", index)) >= 0; index++) {
            String remaining = data.substring(index).trim();
            if (ByteUtils.checkByteArrayString(remaining)) {
                return index;
            }
        }
        return -1;
    }
    
    /**
     * Make sure the data ends with a CR (13)
     * @param data the data bytes
     * @return the data ending with CR, or a new array holding only CR if data is null or empty
     */
    private byte[] ensureTrailingCR(byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[]{13}; // CR only
        }

        // Append CR (carriage return) if the last byte is not one
        if (data[data.length - 1] != 13) {
            return ArrayUtils.add(data, (byte)13);
        }
        
        return data;
    }

    public String getLogs() {
        String result = null;
        long startTime = System.currentTimeMillis();
        log("[TIMING] getLogs START, scanBarcode active=" + isScanBarcodeActive());
        BaseConnection connection = null;  
        synchronized (this.lockConnectionObject) {
            setCurrentCommand(DeviceCommand.GET_LOGS);
            try {
                if (this.deviceType.equals(DeviceType.FRS)) {
                    connection = getServiceConnection();
                }
                else {
                    if (this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                        Log.info(CLASS_NAME, "Not sure HHS OEM can get logs?");
                    }
                    else {
                        connection = getServiceConnection();
                    }
                }

                if (connection != null) {
                    result = connection.getLogs();
                    log("[TIMING] getLogs received result, length=" + (result != null ? result.length() : 0) + ", took " + (System.currentTimeMillis() - startTime) + "ms");
                    log("Received: " + result);
                }
                else {
                    log("Fail get logs: connection null");
                }

                return result;
            } finally {
                log("[TIMING] getLogs END total " + (System.currentTimeMillis() - startTime) + "ms");
                clearCurrentCommand();
            }
        }
    }

    /**
     * Enable two-way communication on host interface.
     */
    public String enableHostCommand() {
        if (!waitForUpgradeCompletion(5000)) {
            return "Device busy with firmware upgrade";
        }
        synchronized (this.lockConnectionObject) {
            try {
                setCurrentCommand(DeviceCommand.ENABLE_HOST_COMMAND);
                ServiceConnection svc = getServiceConnection();
                if (svc == null) {
                    return "Service connection not available";
                }
                return svc.enableHostCommand();
            } catch (Exception ex) {
                log("enableHostCommand failed: " + ex.getMessage());
                return "enableHostCommand failed: " + ex.getMessage();
            } finally {
                clearCurrentCommand();
            }
        }
    }

    /**
     * Disable two-way communication on host interface.
     */
    public String disableHostCommand() {
        if (!waitForUpgradeCompletion(5000)) {
            return "Device busy with firmware upgrade";
        }
        synchronized (this.lockConnectionObject) {
            try {
                setCurrentCommand(DeviceCommand.DISABLE_HOST_COMMAND);
                ServiceConnection svc = getServiceConnection();
                if (svc == null) {
                    return "Service connection not available";
                }
                return svc.disableHostCommand();
            } catch (Exception ex) {
                log("disableHostCommand failed: " + ex.getMessage());
                return "disableHostCommand failed: " + ex.getMessage();
            } finally {
                clearCurrentCommand();
            }
        }
    }

    // Log message with device id to aid debugging in concurrent flows
    private void log(String message) {
        Log.info(CLASS_NAME, "[" + this.id + "] " + message);
    }

    private boolean isScanBarcodeActive() {
        BaseConnection connection = null;
        if (this.deviceType.equals(DeviceType.FRS)) {
            connection = getHostConnection();
        } else {
            if (this.deviceInterface != null && this.deviceInterface.equals(DeviceInterface.USB_OEM)) {
                connection = getHostConnection();
            } else {
                connection = getServiceConnection();
            }
        }
        return connection != null && connection.isScanningBarcode();
    }

    /**
     * Set firmware upgrade in progress status
     * @param upgradeInProgress true if firmware upgrade is in progress
     */
    public void setUpgradeInProgress(boolean upgradeInProgress) {
        synchronized (upgradeLockObject) {
            this.isUpgradeInProgress = upgradeInProgress;
            if (upgradeInProgress) {
                log("Device marked as upgrade in progress - blocking regular operations");
            } else {
                log("Device upgrade completed - regular operations resumed");
                upgradeLockObject.notifyAll(); // Wake up waiting threads
            }
        }
    }

    /**
     * Check if firmware upgrade is in progress
     * @return true if upgrade is in progress
     */
    public boolean isUpgradeInProgress() {
        synchronized (upgradeLockObject) {
            return isUpgradeInProgress;
        }
    }

    /**
     * Wait for firmware upgrade to complete before proceeding with regular operations
     * @param timeoutMs Maximum time to wait in milliseconds
     * @return true if upgrade completed within timeout, false if timeout expired
     */
    private boolean waitForUpgradeCompletion(long timeoutMs) {
        synchronized (upgradeLockObject) {
            if (!isUpgradeInProgress) {
                return true; // No upgrade in progress
            }

            long startTime = System.currentTimeMillis();
            long remainingTime = timeoutMs;

            while (isUpgradeInProgress && remainingTime > 0) {
                try {
                    upgradeLockObject.wait(1000); // Wait for notification or 1 second
                    remainingTime = timeoutMs - (System.currentTimeMillis() - startTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }

            return !isUpgradeInProgress; // Return true if upgrade completed, false if timeout
        }
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getConfigId() {
        return this.configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getFirmwareRelease() {
        return this.firmwareRelease;
    }

    public void setFirmwareRelease(String firmwareRelease) {
        this.firmwareRelease = firmwareRelease;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public DeviceId getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public LinkedHashMap<String, BaseConnection> getConnections() {
        return this.connections;
    }

    public void setConnections(LinkedHashMap<String, BaseConnection> connections) {
        this.connections = connections;
    }

    public DeviceInterface getDeviceInterface() {
        return this.deviceInterface;
    }

    public void setDeviceInterface(DeviceInterface deviceInterface) {
        this.deviceInterface = deviceInterface;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DeviceDTO toDTO(){
        LinkedHashMap<String, BaseConnection> cons = getConnections();
        List<String> conStrs = new ArrayList<>();
        Set<String> keys = cons.keySet();

        for(String key: keys){
            conStrs.add(key);
        }

        DeviceDTO deviceDTO = new DeviceDTO(conStrs, getProductName(), getModel(), getConfigId(), getFirmwareRelease(), getId(), getSerialNumber(), getDeviceType(), getActiveInterface());

        if (children != null && deviceDTO != null) {
            List<DeviceDTO> linkedDeviceDTOs = new ArrayList<>();

            for(String childId : new ArrayList<>(children.keySet())) {
                DeviceId child = children.get(childId);
                String childInterface = this.productName.toLowerCase().contains(this.BASE_STRING)
                        ? getActiveInterface()
                        : getFrsLinkedInterfaceFromHashMap(child.getId());
                DeviceDTO linkedDeviceDTO = new DeviceDTO(conStrs, child.getProductName(), child.getTopModelNumber(), child.getConfigId(), child.getFirmwareRelease(), child.getId(), child.getSerialNumber(), child.getDeviceType(), childInterface);

                if (linkedDeviceDTO != null){
                    linkedDeviceDTOs.add(linkedDeviceDTO);
                }
            }

            deviceDTO.setChildren(linkedDeviceDTOs);
        }

        return deviceDTO;
    }

    @Override
    public String toString() {
        return toDTO().toString();
    }

    public LinkedHashMap<String, DeviceId> getChildren() {
        return children;
    }

    public void setChildren(LinkedHashMap<String, DeviceId> children) {
        this.children = children;
    }

    /**
     * Set the device removal callback
     * @param callback Function to call when device needs to be removed
     */
    public void setRemovalCallback(DeviceRemovalCallback callback) {
        this.removalCallback = callback;
    }

    /**
     * Get the device removal callback
     * @return The removal callback function
     */
    public DeviceRemovalCallback getRemovalCallback() {
        return this.removalCallback;
    }

    /**
     * Set the current command being executed
     * @param command The command being executed
     */
    public void setCurrentCommand(DeviceCommand command) {
        synchronized (commandLockObject) {
            this.currentCommand = command;
            this.commandStartTime = System.currentTimeMillis();
            log("Command started: " + command.getCommandName() + " - " + command.getDescription());
        }
    }

    /**
     * Clear the current command (reset to null)
     */
    public void clearCurrentCommand() {
        synchronized (commandLockObject) {
            if (this.currentCommand != null) {
                long duration = System.currentTimeMillis() - commandStartTime;
                log("Command completed: " + currentCommand.getCommandName() + " - " + currentCommand.getDescription() + " (duration: " + duration + "ms)");
            }
            this.currentCommand = null;
            this.commandStartTime = 0;
        }
    }

    /**
     * Check if device is currently busy
     * @return true if device is executing a command or upgrade is in progress
     */
    public boolean isBusy() {
        synchronized (commandLockObject) {
            return currentCommand != null || isUpgradeInProgress;
        }
    }

    /**
     * Get the current command
     * @return The current command or null if no command is running
     */
    public DeviceCommand getCurrentCommand() {
        synchronized (commandLockObject) {
            return currentCommand;
        }
    }

    /**
     * Get the duration of the current command
     * @return Duration in milliseconds or 0 if no command is running
     */
    public long getCommandDuration() {
        synchronized (commandLockObject) {
            if (commandStartTime > 0) {
                return System.currentTimeMillis() - commandStartTime;
            }
            return 0;
        }
    }

    /**
     * Update the children
     * For Base Charger: Discovered children to connection's children
     */
    public void updateConnectionChildren(String connectionString, LinkedHashMap<String, DeviceId> newChildren) {
        // Verify the connection exists in the connections map
        if (connectionString == null || !this.connections.containsKey(connectionString)) {
            Log.error(CLASS_NAME, "Connection string does not exist: " + connectionString);
            return;
        }
        
        // Update the device's children
        this.children = newChildren;
        
        // Update the connection children
        BaseConnection connection = this.connections.get(connectionString);
        if (connection != null) {
            connection.setChildren(newChildren);
            Log.info(CLASS_NAME, "Update " + newChildren.size() + " children to " + connectionString);
        }
    }

    /**
     * Resolve the interface type of an FRS-linked child device from its info response.
     */
    private String getFrsLinkedInterface(HostConnection conection, String id, String info) {
        DeviceNodeType type = conection.getDeviceNodeTypeById(id);

        String frsLinkedInterface = "";

        if (type == DeviceNodeType.FRS_LINKED_DEVICE) {
            String interfaceNum = getValueByPrefix(info, "I");
            frsLinkedInterface = interfaceNum.isEmpty() ? "" : IFType.ifTypeMap.get(interfaceNum).iF_Type;
        }
        return frsLinkedInterface;
    }

    private String getFrsLinkedInterfaceFromHashMap(String id) {
        String interfaceValue = "";
        if(childrenFRS != null) {
            for (String idChild : childrenFRS.keySet()) {
                if (Objects.equals(idChild, id)) {
                    interfaceValue = childrenFRS.get(id);
                    break;
                }
            }
        }
        return interfaceValue;
    }

    public  String getActiveInterface() {
        return activeInterface;
    }

    private void setActiveInterface(String info, String id) {
        if(!this.id.equals(id)) {
            return;
        }
        String interfaceNum = getValueByPrefix(info, "I");
        if (interfaceNum.isEmpty()) {
            return;
        }
        Log.debug(CLASS_NAME, "info: " + info + " - interfaceNum: " + interfaceNum);
        String newInterface = interfaceNum.isEmpty() ? "" : IFType.ifTypeMap.get(interfaceNum).iF_Type;
        if (!newInterface.isEmpty() && !newInterface.equals(activeInterface)) {
            Log.info(CLASS_NAME, "Active Interface: " + IFType.ifTypeMap.get(interfaceNum).iF_Type);
            activeInterface = interfaceNum.isEmpty() ? "" : IFType.ifTypeMap.get(interfaceNum).iF_Type;
        }
    }

    public String getValueByPrefix(String input, String prefix) {
        if (input != null) {
            String regex = "[\\u0001\\u0003]\\u0002" + Pattern.quote(prefix) + "([^\\u0003\\u0004]+)";

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(input);

            if (matcher.find()) {
                return matcher.group(1).trim();
            }
        }

        return "";
    }
}
