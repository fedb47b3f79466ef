/*
 * Holds one detected USB serial port: its name, vendor id, instance id and connection type, all
 * set once in the constructor. The is... helpers test the raw vid and instance id again instead of
 * reading type.
 */
package com.belnozo.utilities;

public class UsbPortInfo {
    /**
     * SERVICE and HOST come from interface numbers MI_00 and MI_02. UNKNOWN covers any other or
     * missing interface, and OEM is never produced by UsbDeviceFilter's classification.
     */
    public enum ConnectionType {
        SERVICE,   // MI_00
        HOST,      // MI_02
        OEM,
        UNKNOWN
    }

    private String portName;
    private String vid;
    private String instanceId;
    private ConnectionType type;

    public UsbPortInfo(String portName, String vid, String instanceId, ConnectionType type) {
        this.portName = portName;
        this.vid = vid;
        this.instanceId = instanceId;
        this.type = type;
    }

    public String getPortName() {
        return portName;
    }

    public String getVid() {
        return vid;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public ConnectionType getType() {
        return type;
    }

    public boolean isDatalogicDevice() {
        return vid != null && vid.equalsIgnoreCase("05F9");
    }

    public boolean isHostConnection() {
        // Uses the same substring test as classifyConnectionType, so for ports built there this
        // agrees with type == HOST.
        return instanceId != null && instanceId.contains("MI_02");
    }

    public boolean isServiceConnection() {
        return instanceId != null && instanceId.contains("MI_00");
    }

    @Override
    public String toString() {
        return String.format("UsbPortInfo{port=%s, vid=%s, instanceId=%s, type=%s}",
                portName, vid, instanceId, type);
    }
}
