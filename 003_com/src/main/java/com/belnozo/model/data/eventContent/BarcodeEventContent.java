/*
 * Immutable event payload for one barcode read. It carries the id of the device that produced it,
 * that device's interface and the read content. Implementing IEventContent lets it travel
 * alongside the other event contents.
 */
package com.belnozo.model.data.eventContent;

import com.belnozo.model.device.DeviceInterface;

public class BarcodeEventContent implements IEventContent {
    private String deviceId;
    private DeviceInterface deviceInterface;
    /**
     * Declared as Object, so nothing checks the type when it is built; readers must cast it to
     * whatever type the producer stored.
     */
    private Object content;

    /**
     * BarcodeEventContent constructor
     * @param deviceId connected device ID
     * @param deviceInterface device interface
     * @param content barcode content
     */
    public BarcodeEventContent(String deviceId, DeviceInterface deviceInterface, Object content) {
        this.deviceId = deviceId;
        this.deviceInterface = deviceInterface;
        this.content = content;
    }

    /**
     * Get the connected device ID related to the barcode event content of this obj
     * @return the connected device ID
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get the device interface for the barcode event content of this obj
     * @return the device interface
     */
    public DeviceInterface getDeviceInterface() {
        return deviceInterface;
    }

    /**
     * Get the barcode content for the barcode event content of this obj
     * @return the barcode data
     */
    public Object getContent() {
        return content;
    }
}
