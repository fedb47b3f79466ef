/*
 * One row of the device table that the external BluetoothDevicePairing tool prints ("| LE or
 * classic | MAC | status | name |"), as BluetoothController reads it. The status texts are compared
 * with the tool's output ignoring case and sent to the page as they are.
 */
package com.belnozo.model.connection.bluetooth;

/** A Bluetooth device seen by the pairing tool. */
public class BluetoothDevice {

    /** Radio kind: classic (serial port profile) or Bluetooth Low Energy. */
    public enum Type {
        CLASSIC, BLE
    }

    /** Pairing state. */
    public enum Status {
        NONE, PAIRED, CONNECTING, CONNECTED, REMOVING, FAILED
    }

    private final Type type;
    private final String macAddress;
    private Status status;
    private final String name;

    public BluetoothDevice(Type type, String macAddress, Status status, String name) {
        this.type = type;
        this.macAddress = macAddress == null ? "" : macAddress;
        this.status = status;
        this.name = name == null ? "" : name;
    }

    public Type getType() {
        return type;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " [" + macAddress + ", " + type + ", " + status + "]";
    }
}
