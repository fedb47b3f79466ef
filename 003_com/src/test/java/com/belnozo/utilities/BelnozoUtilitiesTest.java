package com.belnozo.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The rebuilt com.belnozo.utilities helpers. */
class BelnozoUtilitiesTest {

    @Test
    void byteArrayStrings() {
        assertTrue(ByteUtils.checkByteArrayString("0x02 0x41 0x0D"));
        assertTrue(ByteUtils.checkByteArrayString("0x2,0x41"));
        assertFalse(ByteUtils.checkByteArrayString("hello 0x0D"));
        assertFalse(ByteUtils.checkByteArrayString(""));
        assertArrayEquals(new byte[] {0x02, 0x41, 0x0D}, ByteUtils.byteArrayStringToByteArray("0x02 0x41 0x0D"));
    }

    @Test
    void hexAscii() {
        assertEquals("4142", CharsUtil.asciiStringToHexString("AB"));
        assertEquals("AB", CharsUtil.hexStringToAscii("4142"));
        assertEquals("AB", TextUtils.hexToAscii("4142"));
        assertEquals("CFG1", TextUtils.formatConfigId("43464731"));
    }

    @Test
    void commaSeparatedAnswer() {
        byte[] raw = "1, 2,255".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[] {1, 2, (byte) 255}, CharsUtil.buildRawBytesFromCommaSeparated(raw));
        byte[] text = "OK".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(text, CharsUtil.buildRawBytesFromCommaSeparated(text));
    }

    @Test
    void separatorsAndEscapes() {
        assertEquals("a" + File.separator + "b" + File.separator + "c", TextUtils.addSeparator("a/b\\c"));
        assertEquals("l1\\r\\n\\\"q\\\"\\u0001", TextUtils.escapeULEControlChars("l1\r\n\"q\"\u0001"));
    }
}
