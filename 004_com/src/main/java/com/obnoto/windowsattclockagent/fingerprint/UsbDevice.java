/*
 * Read-only description of a USB device: identifier, names, vendor and product IDs.
 */
package com.obnoto.windowsattclockagent.fingerprint;

/**
 * Description of USB device
 */
public interface UsbDevice {
	public String getId();
	public String getName();
	public int getVendorId();
	public int getProductId();
	public String getProductName();
}
