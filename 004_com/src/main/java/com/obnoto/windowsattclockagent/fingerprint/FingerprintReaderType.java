/*
 * Lists the supported reader models. Each model knows the USB vendor ID, product ID and product
 * name that identify it, and how to create its driver. The device hub calls recognize on every
 * polled reader and keeps only those that return a type.
 */
package com.obnoto.windowsattclockagent.fingerprint;

public enum FingerprintReaderType {

    URU_4500 {

        @Override
        public String getName() {
            return "URU_4500";
        }

        @Override
        public int getVendorId() {
            return 0x05BA;
        }

        @Override
        public int getProductId() {
            return 0x000A;
        }

        @Override
        public String getProductName() {
            return "U.are.U\u00AE 4500 Fingerprint Reader";
        }

        @Override
        public FingerprintReaderDriver createDriver(FingerprintDevice device) {
            return new Uru4500FingerjetDriver(device);
        }
    };

    public abstract String getName();
    public abstract int getVendorId();
    public abstract int getProductId();
    public abstract String getProductName();

    public abstract FingerprintReaderDriver createDriver(FingerprintDevice device);

    /**
     * Returns the first model whose vendor and product IDs equal the device's and whose product
     * name matches ignoring case, where a null model name accepts any name; returns null when no
     * model matches.
     */
    public static FingerprintReaderType recognize(UsbDevice usbDevice) {
        for (FingerprintReaderType readerType : values()) {
            boolean vendorIdMatches = readerType.getVendorId() == usbDevice.getVendorId();
            boolean productIdMatches = readerType.getProductId() == usbDevice.getProductId();
            boolean productNameMatches = readerType.getProductName() == null
                    || readerType.getProductName().equalsIgnoreCase(usbDevice.getProductName());
            if (vendorIdMatches && productIdMatches && productNameMatches) return readerType;
        }
        return null;
    }
}
