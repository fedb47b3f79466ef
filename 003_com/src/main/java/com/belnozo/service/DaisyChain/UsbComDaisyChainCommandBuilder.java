/*
 * Builds daisy chain frames in the USB-COM format, where every frame starts with the byte 'P' and
 * a length byte, followed by ASCII command fields. The info, health and statistics builders all
 * delegate to one private method that differs only in the command character. The passthru builder
 * validates its inputs and appends the caller's host command after a fixed header. Invalid input
 * is logged and answered with null instead of an exception, so callers must check the result.
 */
package com.belnozo.service.DaisyChain;

import com.belnozo.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class UsbComDaisyChainCommandBuilder implements DaisyChainCommandBuilder {
    private static final String CLASS_NAME = UsbComDaisyChainCommandBuilder.class.getSimpleName();

    public UsbComDaisyChainCommandBuilder() {

    }

    @Override
    public byte[] buildGetInfoCommand(String handheldPosition) {
        return build('i', handheldPosition);
    }

    @Override
    public byte[] buildGetHealthCommand(String handheldPosition) {
        return build('h', handheldPosition);
    }

    @Override
    public byte[] buildGetStatisticsCommand(String handheldPosition) {
        return build('s', handheldPosition);
    }

    @Override
    public byte[] buildPassthruCommand(String handheldPosition, int secTimeout, byte[] hostCommandBytes) {

        // Checks run in the order position, timeout, payload, and the first one that fails logs
        // and returns null, so only one message is logged per call.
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

        // Handheld address byte ('1' → 0x31, '2' → 0x32)
        byte addressByte = handheldPosition.getBytes(StandardCharsets.US_ASCII)[0];

        // Zero-padding makes the timeout always take exactly two ASCII bytes; for example 7
        // becomes "07" and is written as 0x30 then 0x37.
        String secTimeoutString = String.format("%02d", secTimeout);

        byte secTimeoutFirstDigit = (byte) secTimeoutString.charAt(0);
        byte secTimeoutLastDigit = (byte) secTimeoutString.charAt(1);

        // The length field counts the payload plus four; a 5-byte host command gives 9, and the
        // finished frame is 6 header bytes plus 5, or 11 bytes long.
        int length = 4 + hostCommandBytes.length;

        byte[] lengthByte = { (byte) length };

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0x50);                                     // Start ('P')
        output.write(lengthByte[0]);                            // Length
        output.write(0x63);                                     // 'c' Command ID (passthru)
        output.write(addressByte);                              // 0x31 or 0x32
        output.write(secTimeoutFirstDigit);                     // Timeout first digit
        output.write(secTimeoutLastDigit);                      // Timeout last digit
        output.writeBytes(hostCommandBytes);                         // Host command payload

        return output.toByteArray();
    }

    private byte[] build(char command, String handheldPosition) {

        if (handheldPosition == null || !(handheldPosition.equals("1") || handheldPosition.equals("2"))) {
            Log.info(CLASS_NAME, "Fail to build daisy chain command, handheld position Id must be '1' or '2'");
            return null;
        }

        Log.info(CLASS_NAME, "cmdChar: " + command + "\npositionId.charAt(0): " + handheldPosition.charAt(0));

        // The position was already checked to be "1" or "2", so its first character is the whole
        // address; health for position 2 yields 0x50, 0x02, 0x68, 0x32.
        return new byte[] { (byte) 0x50,        // 'P'
                0x02,                         // Length: 2 bytes (command + position)
                (byte) command,               // Command character ('i', 'h', or 's')
                (byte) handheldPosition.charAt(0)  // '1' = 0x31, '2' = 0x32
        };
    }

}
