package legacy.smart.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import legacy.smart.jingle.JpUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rebuilt legacy.smart.util helpers. */
class UtilHelpersTest {

    @Test
    void hexRoundTrip() {
        byte[] b = SmartUtil.hexStringToByteArray("00 1a FF");
        assertArrayEquals(new byte[] {0x00, 0x1A, (byte) 0xFF}, b);
        assertEquals("001AFF", SmartUtil.byteArrayToHexString(b));
        assertEquals("00 1A FF", SmartUtil.byteArrayToHexStringWithSpaces(b));
        assertEquals("001AFF", HexUtil.toHexString(b));
    }

    @Test
    void bigEndianReversesBytes() {
        // as UpgradeFirmwareLinearTask uses it: length 2 -> "02", right-padded -> "0200"
        assertEquals("02", SmartUtil.bigEndian("2"));
        assertEquals("3412", SmartUtil.bigEndian("1234"));
        assertEquals("15000000", SmartUtil.bigEndian("00000015"));
    }

    @Test
    void printableFormMatchesTelemetryParser() {
        byte[] answer = {0x01, 0x02, 'S', '1', 0x0D};
        assertEquals("{0x01}{0x02}S1{0x0D}", SmartUtil.makePrintableString(answer));
        assertEquals("{0x03}A", SmartUtil.convertToHexFormat("\u0003A"));
    }

    @Test
    void splitAndTrimIsLiteral() {
        assertArrayEquals(new String[] {"RS232", "COM1", "9600"}, SmartUtil.splitAndTrim("RS232 : COM1:9600 ", ":"));
    }

    @Test
    void fileHelpers(@TempDir Path dir) throws Exception {
        File f = dir.resolve("a/b/c.TXT").toFile();
        FileUtil.writeEntireFile(f, "x;\r\ny;");
        assertEquals("x;\r\ny;", FileUtil.readFully(f));
        assertEquals("x;y;", FileUtil.readFileToString(f.getPath(), false));
        assertEquals("txt", FileUtil.getExtension(f));
        assertEquals("TXT", FileUtil.getExtensionN(f.getName()));
        FileUtil.appendStringToFile(f, "z");
        assertEquals("x;\r\ny;z", FileUtil.readFully(f));
        assertTrue(FileUtil.delDir(dir.resolve("a").toFile()));
        assertFalse(dir.resolve("a").toFile().exists());
    }

    @Test
    void unzipAndMd5(@TempDir Path dir) throws Exception {
        File zip = dir.resolve("pkg.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sub/hello.txt"));
            out.write("hello".getBytes(StandardCharsets.US_ASCII));
            out.closeEntry();
        }
        String dest = ZipUtil.doUnzipFiles(zip);
        File hello = new File(dest, "sub/hello.txt");
        assertEquals("hello", Files.readString(hello.toPath()));
        assertEquals("5d41402abc4b2a76b9719d911017c592", MD5Util.MD5File(hello));
    }

    @Test
    void byteArrayBuilderAndBase64() {
        ByteArrayBuilder b = new ByteArrayBuilder();
        b.append((byte) 1).append(new byte[] {2, 3}).append('a');
        assertEquals(4, b.getSize());
        assertEquals('a', b.getByte(3));
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(Base64.encodeBytes(new byte[] {1, 2, 3})));
    }

    @Test
    void jingleFormatting() {
        assertEquals("FFF8", JpUtil.toHexString2(0x10000 - 8));
        assertArrayEquals("0AFF".getBytes(StandardCharsets.US_ASCII), JpUtil.writeHexBytes(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("12,345", JpUtil.formatN(12345));
    }
}
