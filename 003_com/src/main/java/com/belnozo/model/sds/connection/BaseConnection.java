/*
 * Abstract base for a device connection: it stores the connection string, device id, type,
 * interface, child device map and a lock object given by the caller, while subclasses supply the
 * transport-specific work such as sending commands, beeping, scanning, resetting, reading info,
 * health and stats bytes, custom and host commands and telemetry queries.
 */
package com.belnozo.model.sds.connection;

import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BaseConnection {
	
	protected String connectionString = null;
	protected DeviceType deviceType = null;
	protected String deviceId;
	protected DeviceInterface deviceInterface = null;
	/**
	 * Final and supplied from outside, so the same lock object can be shared with code beyond this
	 * connection.
	 */
	protected final Object lockConnectionObject;
	/**
	 * Keeps the caller's map itself, not a copy.
	 */
	protected LinkedHashMap<String, DeviceId> children;
	// Host commands that produce no response
	protected List<String> noResponseHostCommands = Arrays.asList("B", "E", "D", "R");	
	
	/**
	 * No argument is checked, so any of them may be null here.
	 */
	public BaseConnection(String connectionString, String deviceId, DeviceType deviceType, DeviceInterface deviceInterface, LinkedHashMap<String, DeviceId> children, final Object lockConnectionObject) {
		this.connectionString = connectionString;
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.deviceInterface = deviceInterface;
		this.children = children;
		this.lockConnectionObject = lockConnectionObject;
	}

	/**
	 * Defaults to false; a subclass returns true by overriding it.
	 */
	public boolean isOemConnection() {
		return false;
	}
	
	public abstract void send(String command);
	public abstract String getPortName();
	public abstract void disconnect();
	public abstract void beep(String cmd);
	public abstract void enableScanBarcode();
	public abstract void disableScanBarcode();
	public abstract boolean isScanningBarcode();
	public abstract void reset(String cmd);
	public abstract byte[] getInfo(String cmd);
	public abstract byte[] getHealth(String cmd);
	public abstract byte[] getStats(String cmd);
	public abstract String getLogs();
	public abstract void toggleScanner(String cmd, boolean on);
	public abstract String sendCustomCommand(String commandId, String commandJason);
	public abstract String enableHostCommand();
	public abstract String disableHostCommand();
	public abstract List<TelemetryParameter> queryInfo(String jsonTab);
	
	public String getConnectionString() {
		return this.connectionString;
	}
	
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
	
	public DeviceType getDeviceType() {
		return this.deviceType;
	}
	
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}
	
	/**
	 * Swaps in the new map reference; nothing is copied or merged.
	 */
	public void setChildren(LinkedHashMap<String, DeviceId> newChildren) {
		this.children = newChildren;
	}	
	
}
