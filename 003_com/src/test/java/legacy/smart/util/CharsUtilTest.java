package legacy.smart.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Readable text of what a terminal sends or receives. */
class CharsUtilTest {

    /** Under the default UTF-8 "é" takes two bytes; the text after it is kept. */
    @Test
    void nonAsciiTextIsConvertedToTheEnd() {
        assertTrue(CharsUtil.get(false).getPrintableString("\u00e9t").endsWith("t"));
        assertTrue(CharsUtil.get(false).replaceHexTextString("\u00e9t").endsWith("t"));
    }

    /** A byte of a key code (0x83) is shown by its key name, as the character of that code is. */
    @Test
    void aKeyCodeByteIsShownByItsKeyName() {
        assertEquals("[ENTER]", CharsUtil.get(false).getPrintableString(new byte[] {(byte) 0x83}, 0, 1));
    }
}
