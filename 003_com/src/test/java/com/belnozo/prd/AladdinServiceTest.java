package com.belnozo.prd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.model.device.DeviceId;

import legacy.smart.hhr.connection.ScannerStandIn;

import org.junit.jupiter.api.Test;

/**
 * The headless service drives the scanner stand-in (SimpleServer with the replies of
 * standin/scanner-replies.txt, on 127.0.0.1) through the service connection of an
 * AladdinServiceDevice.
 */
class AladdinServiceTest {

    static String startStandIn() throws Exception {
        return "ETHERNET:127.0.0.1:" + ScannerStandIn.start();
    }

    @Test
    void serviceDeviceAnswersCommandsAndLeavesOnReset() throws Exception {
        String line = startStandIn();
        DeviceId detected = new DeviceId();
        detected.setProductName("QS 100");
        detected.setConnectionLine(line);

        AladdinService service = new AladdinService();
        AladdinServiceDevice device = service.addDevice(detected);
        // the id is the serial number the device reports (S of its identification i)
        assertEquals("QS100-0001", device.getId());
        assertTrue(service.getDeviceById("QS100-0001").isPresent());
        assertTrue(service.getDeviceByConnectionString(line.toLowerCase()).isPresent());

        assertEquals("$>07", device.sendCustomHostCommand("QS100-0001", "$cR2BA"));
        device.beep("QS100-0001");

        assertEquals("", device.reset("QS100-0001"));
        assertFalse(service.getDeviceById("QS100-0001").isPresent());
    }

    @Test
    void serviceDeviceReadsIdentificationHealthAndStatistics() throws Exception {
        // the one-letter service commands i, h and s go without a carriage return
        DeviceId detected = new DeviceId();
        detected.setProductName("QS 100");
        detected.setConnectionLine(startStandIn());
        AladdinServiceDevice device = new AladdinService().addDevice(detected);
        String id = device.getId();
        // release and configuration id come from the identification telemetry (records A and C)
        assertEquals("1.00 CFG0001", device.getFirmwareRelease() + " " + device.getConfigId());

        assertEquals("SQS100-0001;A1.00;CCFG0001;MQS100", device.getInfo(id).get("All").trim());
        assertEquals("HEALTH OK TEMP=35C UPTIME=3600", device.getHealth(id).get("All").trim());
        assertEquals("SCANS=1200 GOODREADS=1180 NOREADS=20", device.getStats(id).get("All").trim());
    }

    @Test
    void serviceDeviceWritesConfigurationRows() throws Exception {
        // CCF text: one command a row, comments dropped; the rows go between $S and $s
        DeviceId detected = new DeviceId();
        detected.setProductName("QS 100");
        detected.setConnectionLine(startStandIn());
        AladdinServiceDevice device = new AladdinService().addDevice(detected);

        assertTrue(device.writeDeviceConfig("; stand-in configuration\n$C000302,C000600\n"));
        assertFalse(device.writeDeviceConfig("$cXXXX\n"));
    }
}
