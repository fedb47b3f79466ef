/*
 * Builds daisy chain frames in the USB-OEM format, which are always exactly 11 bytes: a fixed
 * 0x30, 0x00, 0x77 prefix, an address byte, a command code and six trailing bytes. Info, health
 * and statistics share one private builder that fills the trailing six bytes with zeros. Passthru
 * instead uses command code 0x04, puts two ASCII timeout digits in bytes 5 and 6, and copies the
 * start of the host command after them. Invalid input is logged and returns null.
 */
package com.belnozo.service.DaisyChain;

import com.belnozo.utilities.Log;

public class UsbOemDaisyChainCommandBuilder implements DaisyChainCommandBuilder {

    private static final String CLASS_NAME = UsbOemDaisyChainCommandBuilder.class.getSimpleName();

    @Override
    public byte[] buildGetInfoCommand(String handheldPosition) {
        return build(handheldPosition, (byte) 0x01);
    }

    @Override
    public byte[] buildGetHealthCommand(String handheldPosition) {
        return build(handheldPosition, (byte) 0x02);
    }

    @Override
    public byte[] buildGetStatisticsCommand(String handheldPosition) {
        return build(handheldPosition, (byte) 0x03);
    }

    @Override
    public byte[] buildPassthruCommand(String handheldPosition, int secTimeout, byte[] hostCommandBytes) {
        if (handheldPosition == null || !(handheldPosition.equals("1") || handheldPosition.equals("2"))) {
            Log.info(CLASS_NAME, "Fail to build daisy chain command, handheld position Id must be '1' or '2'");
            return null;
        }

        if (secTimeout < 0 || secTimeout > 99) {
            Log.info(CLASS_NAME, "Fail to build daisy chain command, timeout must be 0–99 seconds");
            return null;
        }

        if (hostCommandBytes == null || hostCommandBytes.length == 0) {
            Log.info(CLASS_NAME, "Fail to build daisy chain command, invalid host command");
            return null;
        }

        // Parsing cannot fail here because the position was just restricted to "1" or "2"; id 2
        // makes the address byte 0x30 + 2 = 0x32.
        int id = Integer.parseInt(handheldPosition);
        String secTimeoutString = String.format("%02d", secTimeout);
        byte secTimeoutFirstDigit = (byte) secTimeoutString.charAt(0);
        byte secTimeoutLastDigit = (byte) secTimeoutString.charAt(1);

        byte[] buffer = new byte[11]; // Header (7 bytes) + Payload (max 4 bytes)
        buffer[0] = 0x30; // Start of frame
        buffer[1] = 0x00; // Protocol byte
        buffer[2] = 0x77; // 'w'
        buffer[3] = (byte) (0x30 + id); // Target handheld position
        buffer[4] = 0x04; // Passthrough command
        buffer[5] = secTimeoutFirstDigit;
        buffer[6] = secTimeoutLastDigit;

        // Payload copy
        int payloadLength = Math.min(hostCommandBytes.length, 4);
        // Only the first four host command bytes fit: a 6-byte command is cut to 4, and a 2-byte
        // one leaves bytes 9 and 10 at their default of 0.
        System.arraycopy(hostCommandBytes, 0, buffer, 7, payloadLength);

        return buffer;
    }

    private byte[] build(String handheldPosition, byte commandCode) {
        if (handheldPosition == null || !(handheldPosition.equals("1") || handheldPosition.equals("2"))) {
            Log.info(CLASS_NAME, "Fail to build daisy chain command, handheld position Id must be '1' or '2'");
            return null;
        }

        int id = Integer.parseInt(handheldPosition);

        // Using the same 11-byte size as passthru keeps every frame from this builder one fixed
        // length; info for position 1 is 0x30, 0x00, 0x77, 0x31, 0x01 and then six zeros.
        return new byte[] {
                0x30,               // 0: Start of frame
                0x00,               // 1: Protocol byte
                0x77,               // 2: Daisy Chain protocol
                (byte) (0x30 + id), // 3: Target handheld ID ('1' = 0x31, '2' = 0x32)
                commandCode,        // 4: Command (0x01, 0x02, 0x03)
                0x00,               // 5: Timeout (unused)
                0x00,               // 6: Payload unused
                0x00,               // 7: Payload unused
                0x00,               // 8: Payload unused
                0x00,               // 9: Payload unused
                0x00                // 10: Payload unused
        };
    }
}
