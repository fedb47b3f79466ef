package legacy.smart.hhr.upfirmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import legacy.smart.hhr.upfirmware.hex.HexBlock;
import legacy.smart.hhr.upfirmware.hex.HexPage;
import legacy.smart.util.SmartException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DFW file the upgrades read: its blocks are cut into DATA frames, and a file whose contents
 * do not match its MD5 is refused.
 */
class FirmwareDataTest {

    @TempDir
    Path dir;

    @Test
    void blocksAreSentAsAddressedFramesUpToTheLast() throws Exception {
        File f = new File(getClass().getResource("/prd/sample.dfw").toURI());
        FirmwareData fd = new FirmwareData(f, true);
        assertEquals("1D-1.1", fd.protocol);
        assertEquals(300, fd.ethernetEchoTimeout);
        FirmwarePage app = fd.getApplicationPages().get(0);
        assertEquals("0x01", app.getId());
        assertEquals(1, fd.getBootPages().get(0).getIndex());
        // 600 bytes in blocks of 256: 3 frames; the third starts at 0x00010200, sent little endian
        HexPage hp = app.getHPages().get(0);
        assertEquals(3, fd.getApplicationNumBlock());
        String data = hp.getStringData();
        hp.resetHexBlock();
        HexBlock first = hp.getNextHexBlock(data);
        HexBlock second = hp.getNextHexBlock(data);
        HexBlock third = hp.getNextHexBlock(data);
        assertEquals("00000100", first.address);
        assertEquals(512, first.data.length());
        assertEquals("00020100", third.address);
        assertEquals(2, second.numBlock);
        assertEquals(176, third.data.length());
        assertTrue(third.last && !second.last);
    }

    @Test
    void changedFirmwareIsRefused() throws Exception {
        File f = new File(getClass().getResource("/prd/sample.dfw").toURI());
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Path changed = dir.resolve("changed.dfw");
        Files.write(changed, text.replace("<release>610000001</release>", "<release>610000009</release>").getBytes(StandardCharsets.UTF_8));
        assertThrows(SmartException.class, () -> new FirmwareData(changed.toFile(), true));
        assertEquals("610000009", new FirmwareData(changed.toFile(), false).release);
    }
}
