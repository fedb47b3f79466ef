/*
 * The reply of the FRS READ_VERSION request (TerminalManagement.getVersion), split into its fields.
 * Each accessor gives the field's bytes as upper-case hex. Layout (byte offset: size):
 *   0:2 scanner type, 2:2 scanner interface selected, 4:2 scale interface selected
 *   (00FF = no scale), 6:2 scale interface hardware, 8:2 software version number,
 *   10:4 application code, 14:2 R99 version for MCF, 16:2 Comet ROM number,
 *   18:2 CPLD revision number, 20:4 compile-time string address.
 * A reply too short for a field makes that accessor throw; the caller reports the fields it got.
 */
package com.belnozo.model.data.formating;

import legacy.smart.util.SmartUtil;

public class ReadVersionFRS {

    private final byte[] data;

    public ReadVersionFRS(byte[] response) {
        data = response == null ? new byte[0] : response;
    }

    private String field(int offset, int size) {
        if (offset + size > data.length) {
            throw new IllegalStateException("version reply of " + data.length + " bytes has no field at " + offset);
        }
        byte[] f = new byte[size];
        System.arraycopy(data, offset, f, 0, size);
        return SmartUtil.byteArrayToHexString(f).toUpperCase();
    }

    public String scannerType() {
        return field(0, 2);
    }

    public String scannerInterfaceSelected() {
        return field(2, 2);
    }

    public String scaleInterfaceSelected() {
        return field(4, 2);
    }

    public String scaleInterfaceHardware() {
        return field(6, 2);
    }

    public String softwareVersionNumber() {
        return field(8, 2);
    }

    public String applicationCode() {
        return field(10, 4);
    }

    public String r99VersionForMCF() {
        return field(14, 2);
    }

    public String cometROMNumber() {
        return field(16, 2);
    }

    public String cpldRevisionNumber() {
        return field(18, 2);
    }

    public String compileTimeStringAddress() {
        return field(20, 4);
    }
}
