/*
 * Used by AladdinRemoteSession and the remote commands: the state of
 * one remote client. INIT sets its session id, the searches fill the list of devices found, and
 * CONNECT binds one DeviceManager to it; disconnect releases that manager when the client
 * disconnects or its session ends.
 */
package legacy.smart.remote;

import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

public class ClientSession {
	private static final String CLASS_NAME = ClientSession.class.getSimpleName();

	private String sessionId;

	private DeviceManager deviceManager;

	private List listDeviceId = new ArrayList();

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public List getListDeviceId() {
		return listDeviceId;
	}

	public void setListDeviceId(List listDeviceId) {
		this.listDeviceId = listDeviceId != null ? listDeviceId : new ArrayList();
	}

	/**
	 * Releases the connected device: its manager leaves the shared list, which closes its
	 * connection. Nothing happens when no device is connected.
	 */
	public void disconnect() {
		DeviceManager dm = deviceManager;
		deviceManager = null;
		if (dm == null) {
			return;
		}
		try {
			DeviceManagerList.get().removeDeviceManger(dm);
		} catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}
	}
}
