/*
 * Describes one USB HID device by path, product id, vendor id, usage, device type and its
 * associated InfoCommand. One constructor copies the identity from a live hid4java HidDevice. The
 * other takes plain values and no device, which setHidDevice can attach later.
 */
package com.belnozo.model.oem;

import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.device.DeviceType;

import org.hid4java.HidDevice;

/** Client side reference to USB devices. */
public class OemDTO {
    
    /** Supported vendor IDs. */
    public static final short FIRST_VENDOR_ID = (short) 0x080c ;
    public static final short SECOND_VENDOR_ID = (short) 0x05f9 ;
    public static final short THIRD_VENDOR_ID = (short) 0x03f0 ;

    private HidDevice hidDevice = null;
    private InfoCommand infoCommand;
    private String path = null;
    private int pid;
    private int vid;
    private int usage;

    private DeviceType deviceType = null;

    public OemDTO(InfoCommand infoCommand, HidDevice hidDevice) {
        this.infoCommand = infoCommand;
        this.hidDevice = hidDevice;
        // The device must be non-null. The identity is read once here and not refreshed later, and
        // deviceType stays null until setDeviceType is called.
        this.path = this.hidDevice.getPath();
        this.pid = this.hidDevice.getProductId();
        this.vid = this.hidDevice.getVendorId();
        this.usage = this.hidDevice.getUsage();
    }

    public OemDTO(String path, int pid, int vid, int usage, DeviceType deviceType, InfoCommand infoCommand) {
        this.path = path;
        this.pid = pid;
        this.vid = vid;
        this.usage = usage;
        this.deviceType = deviceType;
        this.infoCommand = infoCommand;
        // getHidDevice returns null until setHidDevice attaches a device.
        this.hidDevice = null;
    }

    /** @return device type */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /** Set device type */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /** @return the InfoCommand associated with the OemDTO  */
    public InfoCommand getInfoCommand(){ return infoCommand; }

    /** @return the path of the HID device  */
    public String getPath() { return path; }

    /** @return the device pid  */
    public int getPid(){ return pid; }

    /** @return the device vid */
    public int getVid(){ return vid; }

    /** @return the HID device usage */
    public int getUsage(){ return usage; }

    /** @return the HID device instance */
    public HidDevice getHidDevice() {
        return hidDevice;
    }

    /** Sets the HID device instance (can be called after construction) */
    public void setHidDevice(HidDevice hidDevice) {
        this.hidDevice = hidDevice;
        // Identity fields are copied only while path is still null, so a DTO built with a path
        // keeps its given pid, vid and usage after a device is attached. Passing null clears the
        // device but keeps the fields.
        if (hidDevice != null && this.path == null) {
            this.path = hidDevice.getPath();
            this.pid = hidDevice.getProductId();
            this.vid = hidDevice.getVendorId();
            this.usage = hidDevice.getUsage();
        }
    }
}
