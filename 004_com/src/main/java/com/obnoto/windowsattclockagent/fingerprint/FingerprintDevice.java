package com.obnoto.windowsattclockagent.fingerprint;

/** Represents a fingerprint reader device */
public interface FingerprintDevice {

  /**
   * Identifier used as the key when disposing a device's driver.
   */
  String getId();

  UsbDevice getUsbDevice();

  FingerprintReaderType getType();
}
