/*
 * Base event payload for status events, holding an EventType, a value string, a device id, a
 * message, a publish flag and an optional device name. All fields are set only through the
 * constructors. Subclasses such as SDSPackageStatusEventContent pass their values up through them.
 */
package com.belnozo.model.data.eventContent;

import com.belnozo.model.data.events.EventType;

public class StatusEventContent implements IEventContent {
    private EventType type;
    private String value;
    private String deviceId;
    private String message;
    private boolean isMessageToPublish;
    private String deviceName;

    public StatusEventContent(EventType type, String value, String deviceId, String message) {
        this.type = type;
        this.value = value;
        this.deviceId = deviceId;
        this.message = message;
        // Events are marked for publishing by default unless a constructor is given the flag.
        this.isMessageToPublish = true;
    }

    /**
     * The Boolean flag is unboxed into a primitive field, so a null argument throws
     * NullPointerException.
     */
    public StatusEventContent(EventType type, String value, String deviceId, String message, Boolean isMessageToPublish) {
        this.type = type;
        this.value = value;
        this.deviceId = deviceId;
        this.message = message;
        this.isMessageToPublish = isMessageToPublish;
    }
    
    /**
     * This is the only constructor that sets deviceName; the others leave it null.
     */
    public StatusEventContent(EventType type, String value, String deviceId, String message, String deviceName) {
        this.type = type;
        this.value = value;
        this.deviceId = deviceId;
        this.message = message;
        this.isMessageToPublish = true;
        this.deviceName = deviceName;
    }
    
    public EventType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Boxed from the primitive field, so this never returns null.
     */
    public Boolean getIsMessageToPublish() {
        return isMessageToPublish;
    }
    
    public String getDeviceName() {
        return deviceName;
    }    
}
