package com.belnozo.prd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnozo.model.firmware.FirmwareType;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import stubs.linearfw.LinearFirmwareDevice;
import org.junit.jupiter.api.io.TempDir;

/**
 * The production program's option checks and the error paths it reports as PrdRetCode codes.
 */
class AladdinPrdTest {

    static String resource(String name) throws URISyntaxException {
        return new File(AladdinPrdTest.class.getResource("/prd/" + name).toURI()).getAbsolutePath();
    }

    /** The scanner stand-in on 127.0.0.1, seen as the serial port tty through a socat pty. */
    private static Process serialStandIn(Path tty) throws Exception {
        String line = AladdinServiceTest.startStandIn();
        Process socat = new ProcessBuilder("socat", "pty,link=" + tty + ",raw,echo=0",
                "tcp:" + line.substring("ETHERNET:".length())).redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !Files.exists(tty); i++) {
            Thread.sleep(100);
        }
        return socat;
    }

    @Test
    void commandListGoesThroughTheSerialStandIn(@TempDir Path dir) throws Exception {
        Path tty = dir.resolve("tty");
        Process socat = serialStandIn(tty);
        try {
            assertEquals(PrdRetCode.PRD_ERR_NONE, AladdinPrd.run(new String[] { "-a", "COMMAND", "-p", tty.toString(),
                    "-b", "9600", "-k", "$S;$cR2BA;$s" }));
        } finally {
            socat.destroy();
        }
    }

    @Test
    void jinglesOfADfxFileAreDownloadedThroughTheSerialStandIn(@TempDir Path dir) throws Exception {
        // jingle.dfx: a MANIFEST naming one jingle (slot 1, beep.wav) and the wav itself
        Path dfx = Files.copy(Path.of(resource("jingle.dfx")), dir.resolve("jingle.dfx"));
        // the program's settings (its SW_RELEASE command among them) as in its install folder
        legacy.smart.remote.AladdinMultiServerTest.prepareAppData(dir);
        Path tty = dir.resolve("tty");
        Process socat = serialStandIn(tty);
        try {
            // its progress goes to the console; a failed step ends the process with its code
            java.io.PrintStream console = System.out;
            java.io.ByteArrayOutputStream progress = new java.io.ByteArrayOutputStream();
            System.setOut(new java.io.PrintStream(progress, true));
            try {
                assertEquals(PrdRetCode.PRD_ERR_NONE, AladdinPrd.run(new String[] { "-a", "AUDIO", "-p", tty.toString(),
                        "-c", dfx.toString() }));
            } finally {
                System.setOut(console);
            }
            org.junit.jupiter.api.Assertions.assertTrue(progress.toString().contains("has been succesfully downloaded"), progress.toString());
        } finally {
            socat.destroy();
        }
    }

    @Test
    void wavHeaderRunsToTheDataTagPastAnInfoChunk(@TempDir Path dir) throws Exception {
        // "RIFF", "WAVE", a 16-byte "fmt " chunk, a 100-byte "LIST" chunk, then "data" with 4 samples
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(156).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(148).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("LIST".getBytes()).putInt(100);
        b.position(144).put("data".getBytes()).putInt(4);
        Path wav = Files.write(dir.resolve("info.wav"), b.array());
        // the header sent before the samples ends after the data tag and its size
        assertEquals(152, new legacy.smart.jingle.FileWav(wav.toFile()).headerSize);
    }

    @Test
    void firmwareIsUpgradedThroughTheDeviceStandIn() throws Exception {
        LinearFirmwareDevice device = new LinearFirmwareDevice(0, 0x6699);
        Thread t = new Thread(device::serve);
        t.setDaemon(true);
        t.start();
        try {
            assertEquals(PrdRetCode.PRD_ERR_NONE, AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE",
                    "-p", "ETHERNET:127.0.0.1:" + device.getPort(), "-c", resource("sample-1d10.dfw") }));
            // the application block of the file: 600 bytes in three DATA frames
            assertEquals(600, device.bytesWritten());
        } finally {
            device.close();
        }
    }

    @Test
    void blockVersionsAreReadWhateverTheDevicePid(@TempDir Path dir) throws Exception {
        // protocol 1D-1.1 asks each block's version; the reply 4C 26 01 60 D5 ... holds the hex text
        // "0D" across the PID's two bytes, and only a 0D byte ends a reply
        Path dfw = dir.resolve("pid-60d5.dfw");
        Files.writeString(dfw, Files.readString(Path.of(resource("sample.dfw"))).replace("0x6699", "0x60d5")
                .replace("<linear>", "<maxSpeed>9600</maxSpeed><linear>"));
        File digest = dir.resolve("digest.txt").toFile();
        new legacy.smart.hhr.upfirmware.XMLMD5(new java.util.ArrayList<>()).treeWalk(new org.dom4j.io.SAXReader().read(dfw.toFile()), digest);
        Files.writeString(dfw, Files.readString(dfw).replace("bb2938494c3fa17c2356d88210b1f2aa", legacy.smart.util.MD5Util.MD5File(digest)));
        LinearFirmwareDevice device = new LinearFirmwareDevice(0, 0x60D5);
        Thread t = new Thread(device::serve);
        t.setDaemon(true);
        t.start();
        try {
            assertEquals(PrdRetCode.PRD_ERR_NONE, AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE",
                    "-p", "ETHERNET:127.0.0.1:" + device.getPort(), "-c", dfw.toString() }));
            // the application (600 bytes) and the boot block (256)
            assertEquals(856, device.bytesWritten());
        } finally {
            device.close();
        }
    }

    @Test
    void handheldS37FirmwareIsUpgradedThroughTheDeviceStandIn(@TempDir Path dir) throws Exception {
        // the program's settings (its SW_RELEASE identification command) as in its install folder
        legacy.smart.remote.AladdinMultiServerTest.prepareAppData(dir);
        // the handheld answers $yD with the software id that the file's header names (HHS_SWID=5001);
        // it keeps the two S3 records of 16 bytes once the end record and the reset came
        assertArrayEquals(new int[] { PrdRetCode.PRD_ERR_NONE, 32 }, upgradeHandheld("5001", resource("hhs-app.s37")));
    }

    @Test
    void handheldS37UpgradeFailsOnAnotherPidOrARefusedRecord(@TempDir Path dir) throws Exception {
        legacy.smart.remote.AladdinMultiServerTest.prepareAppData(dir);
        assertArrayEquals(new int[] { PrdRetCode.PRD_ERR_FWUP, -1 }, upgradeHandheld("5002", resource("hhs-app.s37")));
        // the second data record with a wrong checksum is answered NAK
        Path bad = dir.resolve("bad.s37");
        Files.writeString(bad, Files.readString(Path.of(resource("hhs-app.s37"))).replace("1E1F5A", "1E1F5B"));
        assertArrayEquals(new int[] { PrdRetCode.PRD_ERR_FWUP, -1 }, upgradeHandheld("5001", bad.toString()));
    }

    /** Upgrades the S37 file on a handheld stand-in with that software id: the return code and the bytes it wrote. */
    private static int[] upgradeHandheld(String swid, String file) throws Exception {
        LinearFirmwareDevice device = new LinearFirmwareDevice(0, 0x4012, swid);
        Thread t = new Thread(device::serve);
        t.setDaemon(true);
        t.start();
        try {
            int rc = AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE", "-p", "ETHERNET:127.0.0.1:" + device.getPort(), "-c", file });
            // the reset that ends the upgrade is sent without waiting for a reply
            for (int i = 0; i < 50 && rc == PrdRetCode.PRD_ERR_NONE && device.bytesWritten() < 0; i++) {
                Thread.sleep(100);
            }
            return new int[] { rc, device.bytesWritten() };
        } finally {
            device.close();
        }
    }

    @Test
    void firmwareFilesAreLoadedByKind(@TempDir Path dir) throws Exception {
        PrdUpgradeService loader = new PrdUpgradeService(null, new AladdinPrd.ConsoleMonitor());
        assertEquals(true, loader.loadFirmwareFile(null, resource("sample.dfw")));
        assertEquals(FirmwareType.DFW, loader.usingFWFileType());
        assertEquals("0x6699", loader.getFirmwareData().pid);

        // S0 header record with data "PID=4012;App=610000001"
        StringBuilder hex = new StringBuilder();
        for (byte b : "PID=4012;App=610000001".getBytes()) {
            hex.append(String.format("%02X", b));
        }
        Path s37 = dir.resolve("fw.s37");
        Files.writeString(s37, "S0" + String.format("%02X", hex.length() / 2 + 3) + "0000" + hex + "00\nS70500000000FA\n");
        loader.loadFirmwareFile(null, s37.toString());
        assertEquals(FirmwareType.S37, loader.usingFWFileType());

        Path noPid = dir.resolve("nopid.s37");
        Files.writeString(noPid, "S00600004844521B\nS70500000000FA\n");
        loader.loadFirmwareFile(null, noPid.toString());
        assertEquals(null, loader.usingFWFileType());

        // a DFX package whose MANIFEST names no DFW is refused, not taken as DFW
        Path noDfw = dir.resolve("nodfw.dfx");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(noDfw))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("MANIFEST"));
            zip.write("<MANIFEST/>".getBytes());
        }
        loader.loadFirmwareFile(null, noDfw.toString());
        assertEquals(null, loader.usingFWFileType());
    }

    @Test
    void badOrMissingOptionsGiveTheirCodes() throws Exception {
        assertEquals(PrdRetCode.PRD_ERR_PARM, AladdinPrd.run(new String[] { "-p", "COM1" }));
        assertEquals(PrdRetCode.PRD_ERR_PAR_ACTION, AladdinPrd.run(new String[] { "-a", "DANCE", "-p", "COM1" }));
        assertEquals(PrdRetCode.PRD_ERR_PAR_PORT, AladdinPrd.run(new String[] { "-a", "COMMAND", "-k", "$S" }));
        assertEquals(PrdRetCode.PRD_ERR_PAR_FILE,
                AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE", "-p", "COM1", "-c", "/no/such.dfw" }));
        assertEquals(PrdRetCode.PRD_ERR_PAR_AUDIO_NOT_DFX,
                AladdinPrd.run(new String[] { "-a", "AUDIO", "-p", "COM1", "-c", resource("sample.dfw") }));
        assertEquals(PrdRetCode.PRD_ERR_PAR_PARITY, AladdinPrd.run(new String[] { "-a", "COMMAND", "-p", "COM1", "-y", "X", "-k", "$S" }));
        assertEquals(PrdRetCode.PRD_ERR_PAR_SECTION, AladdinPrd.run(new String[] { "-a", "COMMAND", "-p", "COM1", "-o", "all2", "-k", "$S" }));
        assertEquals(PrdRetCode.PRD_ERR_MISSING_PARAMETER, AladdinPrd.run(new String[] { "-a", "COMMAND", "-p", "COM1" }));
    }

    @Test
    void firmwareWithADuplicateBlockLabelIsRefusedWithoutItsPid() throws Exception {
        // two application blocks are labelled "app": "-block app" cannot choose one
        assertEquals(PrdRetCode.PRD_ERR_BAD_PARAMETERS, AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE",
                "-p", "ETHERNET:127.0.0.1:1", "-c", resource("duplicate-block.dfw"), "-block", "app" }));
    }

    @Test
    void deviceThatDoesNotAnswerGivesItsCode() throws Exception {
        // nothing listens on the port: the connection fails
        assertEquals(PrdRetCode.PRD_ERR_CONNECTION, AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE",
                "-p", "ETHERNET:127.0.0.1:1", "-c", resource("duplicate-block.dfw"), "-block", "app,0x6699" }));
        // no HID device shows up within the wait
        assertEquals(PrdRetCode.PRD_ERR_HID_ERROR,
                AladdinPrd.run(new String[] { "-a", "FORCECONNECTION", "-p", "USBHID", "-w", "300" }));
        // no serial port of that name: the jingles are not downloaded
        assertEquals(PrdRetCode.PRD_ERR_CONNECTION,
                AladdinPrd.run(new String[] { "-a", "AUDIO", "-p", "/tmp/no-such-tty", "-c", resource("jingle.dfx") }));
    }
}
