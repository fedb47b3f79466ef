/*
 * Read-only view of a fingerprint device for responses. Each getter reads the wrapped device on
 * every call, exposing its id under two names plus its USB vendor and product ids.
 */
package com.obnoto.windowsattclockagent.networking;

import com.obnoto.windowsattclockagent.fingerprint.FingerprintDevice;

import java.util.Objects;

public class FingerprintDeviceResponseEntity
{
	private final FingerprintDevice device;

	public FingerprintDeviceResponseEntity(FingerprintDevice device)
	{
		this.device = Objects.requireNonNull(device);
	}

	public String getId()
	{
		return this.device.getId();
	}

	/**
	 * Same as {@link #getId()}.
	 */
	public String getDeviceId()
	{
		return this.getId();
	}

	public int getVendorId()
	{
		return this.device.getUsbDevice().getVendorId();
	}

	public int getProductId()
	{
		return this.device.getUsbDevice().getProductId();
	}
}
