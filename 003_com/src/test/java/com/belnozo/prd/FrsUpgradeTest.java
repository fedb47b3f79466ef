package com.belnozo.prd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.model.device.DeviceId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import legacy.smart.hhr.connection.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.frs.FrsDevice;

/**
 * S37 and SWU upgrades of a fixed retail scanner (the FRS stand-in stubs/frs-device on 127.0.0.1)
 * over Ethernet, by the production program and through the service; the PIDs of the scanner types
 * are in the test resource resource/FRSScannerTypes.properties.
 */
class FrsUpgradeTest {

    @BeforeAll
    static void installFolder(@TempDir Path dir) throws Exception {
        // the program's settings and configuration repository, as in its install folder
        legacy.smart.remote.AladdinMultiServerTest.prepareAppData(dir);
    }

    static FrsDevice start() throws Exception {
        return start(0x48);
    }

    static FrsDevice start(int type) throws Exception {
        FrsDevice device = new FrsDevice(0, type);
        Thread t = new Thread(device::serve);
        t.setDaemon(true);
        t.start();
        return device;
    }

    /** Runs the upgrade of the file on the device; returns the code and the console output. */
    static Object[] upgrade(FrsDevice device, String file) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            int rc = AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE", "-p", "ETHERNET:127.0.0.1:" + device.getPort(),
                    "-c", AladdinPrdTest.resource(file) });
            return new Object[] { rc, output.toString() };
        } finally {
            System.setOut(console);
        }
    }

    @Test
    void s37FirmwareIsTransferredInBulkAndInstalled() throws Exception {
        FrsDevice device = start();
        try {
            Object[] result = upgrade(device, "frs-7a01.s37");
            assertEquals(PrdRetCode.PRD_ERR_NONE, result[0], (String) result[1]);
            // every record of the file is on the drive, and the device runs the file's release
            List<String> lines = Files.readAllLines(Path.of(AladdinPrdTest.resource("frs-7a01.s37")));
            assertEquals(lines, device.records());
            assertEquals("FRS0200", device.release());
        } finally {
            device.close();
        }
    }

    @Test
    void swuPackageIsTransferredAndInstalled() throws Exception {
        FrsDevice device = start();
        try {
            Object[] result = upgrade(device, "frs-gemini.swu");
            assertEquals(PrdRetCode.PRD_ERR_NONE, result[0], (String) result[1]);
            // the version of the package's sw-description
            assertEquals("FRS0300", device.release());
        } finally {
            device.close();
        }
    }

    @Test
    void s37FirmwareOfAnotherScannerTypeIsRefused() throws Exception {
        FrsDevice device = start();
        try {
            // PID 7B02 belongs to type 0x47: the PID check stops the upgrade before the firmware goes
            Object[] result = upgrade(device, "frs-7b02.s37");
            assertEquals(PrdRetCode.PRD_ERR_FWUP, result[0]);
            assertTrue(((String) result[1]).contains("The firmware does not match the device PID."), (String) result[1]);
            assertEquals("FRS0100", device.release());
        } finally {
            device.close();
        }
    }

    @Test
    void s37FirmwareGoesRecordByRecordToATypeWithoutBulkTransfer() throws Exception {
        // type 0x42 is not in the bulk transfer list: through the service the upgrade sends one
        // record a command
        FrsDevice device = start(0x42);
        try {
            String line = "ETHERNET:127.0.0.1:" + device.getPort();
            DeviceId detected = (DeviceId) Connection.searchDeviceFRS(line).get(0);
            assertEquals("FRS LINE", detected.getProductName());
            AladdinService service = new AladdinService();
            AladdinServiceDevice serviceDevice = service.addDevice(detected);
            // the id is the serial number the scanner reports
            assertEquals("FRS-SN-0001", serviceDevice.getId());
            PrdUpgradeService upgrader = new PrdUpgradeService(service, new AladdinPrd.ConsoleMonitor());

            PrintStream console = System.out;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            System.setOut(new PrintStream(output, true));
            try {
                // the third record has a wrong checksum: the device refuses it, the upgrade stops there
                assertEquals(0, upgrader.upgradeById("FRS-SN-0001", AladdinPrdTest.resource("frs-7c03-bad-record.s37"), null));
                assertTrue(output.toString().contains("Upgrade failed (NAK) at line 3."), output.toString());
                assertEquals("FRS0100", device.release());

                assertEquals(1, upgrader.upgradeById("FRS-SN-0001", AladdinPrdTest.resource("frs-7c03.s37"), null));
            } finally {
                System.setOut(console);
            }
            assertEquals(Files.readAllLines(Path.of(AladdinPrdTest.resource("frs-7c03.s37"))), device.records());
            assertEquals("FRS0200", device.release());
        } finally {
            device.close();
        }
    }

    @Test
    void noDeviceOnTheLineGivesTheUpgradeError() throws Exception {
        FrsDevice device = start();
        int port = device.getPort();
        device.close();
        // nothing listens any more: no FRS is detected and the upgrade fails
        assertEquals(PrdRetCode.PRD_ERR_FWUP, AladdinPrd.run(new String[] { "-a", "FIRMWAREUPGRADE",
                "-p", "ETHERNET:127.0.0.1:" + port, "-c", AladdinPrdTest.resource("frs-7a01.s37") }));
    }
}
