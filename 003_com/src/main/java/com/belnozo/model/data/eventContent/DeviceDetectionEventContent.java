/*
 * Immutable payload for a device-detection event, holding an event id, the device's id, product
 * name, model and family, and the id of a parent device. Every value is stored exactly as passed
 * and returned unchanged by its getter. Nothing is validated, so any field may be null.
 */
package com.belnozo.model.data.eventContent;

/**
 * Detection device event content
 */
public class DeviceDetectionEventContent implements IEventContent {
    private String eventID;
    private String deviceId;
    private String productName;
    private String model;
    private String family;
    /**
     * Holds another device's id as given; this class does not check that it refers to a known
     * device.
     */
    private String parentId;

    /**
     * Detection device constructor
     * @param eventID event ID
     * @param deviceId device ID
     * @param productName device product name
     * @param model device model
     * @param family device family
     * @param parentId parent device ID
     */
    public DeviceDetectionEventContent(String eventID, String deviceId, String productName, String model, String family, String parentId) {
        // All six parameters are Strings, so the compiler cannot catch arguments passed in the
        // wrong order; fields are assigned in parameter order.
        this.eventID = eventID;
        this.deviceId = deviceId;
        this.productName = productName;
        this.model = model;
        this.family = family;
        this.parentId = parentId;
    }

    /**
     * Get the detected device event ID
     * @return detected device event ID
     */
    public String getEventID() {
        return eventID;
    }

    /**
     * Get the detected device ID
     * @return detected device ID
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get the product name of the detected device
     * @return detected device product name
     */
    public String getProductName() {
        return productName;
    }

    /**
     * Get the model of the detected device
     * @return detected device model
     */
    public String getModel() {
        return model;
    }

    /**
     * Get the family of the detected device
     * @return detected device family
     */
    public String getFamily() {
        return family;
    }

    /**
     * Get the parent ID of the detected device
     * @return detected device parent ID
     */
    public String getParentId() {
        return parentId;
    }

}
