package legacy.smart.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Bin2Hex job: a binary file becomes upper-case hex text, 40 bytes to a line. */
class Bin2HexTest {

    @Test
    void writesHexLinesOfFortyBytes(@TempDir Path dir) throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 250);
        }
        Path bin = dir.resolve("fw.bin");
        Path hex = dir.resolve("fw.hex");
        Files.write(bin, data);

        Bin2Hex.main(new String[] {bin.toString(), hex.toString()});

        String[] lines = Files.readString(hex).split("\n", -1);
        assertEquals(3, lines.length);
        assertEquals(80, lines[0].length());
        assertEquals(80, lines[1].length());
        assertEquals(40, lines[2].length());
        assertEquals("FA0108", lines[0].substring(0, 6));
        StringBuilder expected = new StringBuilder();
        for (byte b : data) {
            expected.append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), String.join("", lines));
    }
}
