/*
 * One property of a device's identification ("i") answer, such as serial number "S" or
 * configuration id "C", as TelemetryUtils, InfoCommand and the telemetry query services use it. A
 * property of a device linked to the root device (a gradle-linked handheld) carries that device's
 * id.
 */
package com.belnozo.model.data.telemetry;

/** One telemetry property: node type, device id, property id, description and value. */
public class TelemetryParameter {
    private DeviceNodeType type;
    private final String deviceId;
    private final String propertyId;
    private final String property;
    private final String value;

    /** A property of the root device (device id ""). */
    public TelemetryParameter(String propertyId, String property, String value) {
        this(DeviceNodeType.ROOT_DEVICE, "", propertyId, property, value);
    }

    public TelemetryParameter(DeviceNodeType type, String deviceId, String propertyId, String property, String value) {
        this.type = type;
        this.deviceId = deviceId;
        this.propertyId = propertyId;
        this.property = property;
        this.value = value;
    }

    public DeviceNodeType getType() {
        return type;
    }

    public void setType(DeviceNodeType type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPropertyId() {
        return propertyId;
    }

    /** Description of the property, from the statistic properties list. */
    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + "|" + deviceId + "|" + propertyId + "|" + property + ":" + value;
    }
}
