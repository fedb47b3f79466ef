package com.obnoto.windowsattclockagent.fingerprint;

import java.util.Objects;

public abstract class FingerprintReaderDriver {

    protected final FingerprintDevice device;

    public FingerprintReaderDriver(FingerprintDevice device) {
        this.device = Objects.requireNonNull(device);
        // No setup here! Driver hub must control setup and teardown of this singleton instance!
    }

    public FingerprintDevice getDevice() {
        return device;
    }

    public FingerprintReaderType getType() {
        return device.getType();
    }

    /**
     * Setup, scanning and teardown are called by the driver hub, not by the constructor.
     */
    public abstract void setup() throws Exception;

    public abstract FingerprintScanResult scanFingerprint() throws Exception;

    public abstract void teardown() throws Exception;
}
