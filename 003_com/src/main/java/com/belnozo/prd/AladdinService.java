/*
 * The headless service's register of devices. Each detected device (a DeviceId from the detection)
 * becomes an AladdinServiceDevice holding its host and service connections; callers find it by id
 * or by one of its connection strings. USB-OEM devices are also kept as the detected OEM list the
 * DAT upgrade needs.
 */
package com.belnozo.prd;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

public class AladdinService {
    private static final String CLASS_NAME = AladdinService.class.getSimpleName();

    private final LinkedHashMap<String, AladdinServiceDevice> devices = new LinkedHashMap<>();
    private final LinkedHashMap<String, DeviceId> detectedOEMs = new LinkedHashMap<>();

    /**
     * Registers a detected device and returns its service device. A device whose connection is
     * already registered is returned as it is.
     */
    public synchronized AladdinServiceDevice addDevice(DeviceId deviceId) {
        Optional<AladdinServiceDevice> known = getDeviceByConnectionString(deviceId.getConnectionLine());
        if (known.isPresent()) {
            return known.get();
        }
        AladdinServiceDevice device = new AladdinServiceDevice(deviceId);
        String id = device.getId() != null ? device.getId() : deviceId.getConnectionLine();
        device.setRemovalCallback(this::removeDevice);
        devices.put(id, device);
        if (deviceId.isOEMDevice()) {
            detectedOEMs.put(deviceId.getConnectionLine(), deviceId);
        }
        Log.info(CLASS_NAME, "device " + id + " on " + deviceId.getConnectionLine());
        return device;
    }

    public synchronized void removeDevice(String id) {
        AladdinServiceDevice device = devices.remove(id);
        if (device != null && device.getDeviceId() != null) {
            detectedOEMs.remove(device.getDeviceId().getConnectionLine());
        }
    }

    public synchronized Optional<AladdinServiceDevice> getDeviceById(String id) {
        return Optional.ofNullable(id == null ? null : devices.get(id));
    }

    /** The device that holds a connection with this string (case ignored). */
    public synchronized Optional<AladdinServiceDevice> getDeviceByConnectionString(String connection) {
        if (connection == null) {
            return Optional.empty();
        }
        for (AladdinServiceDevice d : devices.values()) {
            for (String con : d.getConnections().keySet()) {
                if (con.equalsIgnoreCase(connection)) {
                    return Optional.of(d);
                }
            }
        }
        return Optional.empty();
    }

    public synchronized List<AladdinServiceDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized LinkedHashMap<String, DeviceId> getDetectedOEMs() {
        return new LinkedHashMap<>(detectedOEMs);
    }
}
