/*
 * Callbacks of an asynchronous ADDP device search (AddpClient, DefaultDeviceFoundListener).
 */
package com.pelviza.addp;

/** Receives the devices an ADDP search finds. */
public interface DeviceFoundListener {

    /** A device answered; mac is its MAC address as text. */
    void onFound(String mac, AddpDevice device);

    /** The search ended (timeout reached). */
    void onSearchComplete();
}
