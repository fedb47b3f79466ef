package com.belnozo.controller.detection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceType;
import com.belnozo.model.oem.OEMData;
import com.belnozo.model.oem.OemDTO;
import stubs.oemhid.OemScannerStandIn;

import java.util.HashSet;
import java.util.List;

import org.hid4java.HidDevice;

import org.junit.jupiter.api.Test;

/**
 * USB-OEM detection as the detection program runs it on the attached HID devices: the stand-in
 * HID scanners take the place of the list that hid4java enumerates.
 */
class OEMDetectionControllerTest {

    /** The daisy-chain get-info report for handheld position 1. */
    private static final byte[] GET_INFO_POSITION_1 = {0x30, 0, 0x77, 0x31, 0x01, 0, 0, 0, 0, 0, 0};

    @Test
    void baseAndItsLinkedHandheldAreDetected() {
        // an FRS base with one handheld in position 1, asked through the base (daisy chain)
        OemScannerStandIn base = new OemScannerStandIn("/dev/hidraw-base", 0x05f9, OEMData.MAGELLAN_9600i)
                .answer(OEMData.IDENTIFICATION,
                        OemScannerStandIn.identificationReply("SBASE0001", "ADR9401650", "MMG96", "h1"))
                .answer(GET_INFO_POSITION_1,
                        OemScannerStandIn.identificationReply("SGUN0001", "A610.2.0", "MPD9630"));

        List<OemDTO> found = new OEMDetectionController().detectOEMs(List.<HidDevice>of(base));

        assertEquals(1, found.size());
        assertEquals("/dev/hidraw-base", found.get(0).getPath());
        InfoCommand info = found.get(0).getInfoCommand();
        assertEquals("BASE0001", info.getId());
        assertEquals("DR9401650", info.getFirmwareRelease());
        InfoCommand gun = info.getChildren().get("1");
        assertEquals(DeviceNodeType.FRS_LINKED_DEVICE, gun.getNodeType());
        assertEquals("GUN0001", gun.getSerialNumber());
        assertEquals("PD9630", gun.getModel());
        assertArrayEquals(GET_INFO_POSITION_1, base.written().get(1));

        // as the detection program prints it: an FRS (DR firmware) on a USB-OEM line, with its handheld
        DeviceId device = new DeviceId(found.get(0));
        assertEquals("USB-OEM:/dev/hidraw-base", device.getConnectionLine());
        assertTrue(device.isOEMDevice());
        assertEquals(DeviceType.FRS, device.getDeviceType());
        assertEquals("GUN0001", device.getChildren().get("1").getSerialNumber());
    }

    @Test
    void twoScannersOfOneModelAndReleaseStayTwoDevices() {
        OemScannerStandIn first = new OemScannerStandIn("/dev/hidraw-1", 0x05f9, OEMData.MAGELLAN_9600i)
                .answer(OEMData.IDENTIFICATION, OemScannerStandIn.identificationReply("SBASE0001", "ADR9401650", "MMG96"));
        OemScannerStandIn second = new OemScannerStandIn("/dev/hidraw-2", 0x05f9, OEMData.MAGELLAN_9600i)
                .answer(OEMData.IDENTIFICATION, OemScannerStandIn.identificationReply("SBASE0002", "ADR9401650", "MMG96"));

        List<OemDTO> found = new OEMDetectionController().detectOEMs(List.<HidDevice>of(first, second));

        assertEquals(2, found.size());
        // as two product tabs and two device sessions take them: two keys, not one
        assertEquals(2, new HashSet<>(List.of(new DeviceId(found.get(0)), new DeviceId(found.get(1)))).size());
    }

    @Test
    void onlyScannersInApplicationModeAreAsked() {
        OemScannerStandIn otherVendor = new OemScannerStandIn("other", 0x046d, 0xc077);
        // the same vendor in firmware-upgrade (boot) mode
        OemScannerStandIn booting = new OemScannerStandIn("boot", 0x05f9, OEMData.OEM_HID_UPGRADE_PID);
        OemScannerStandIn silent = new OemScannerStandIn("silent", 0x080c, 0x0300);

        List<OemDTO> found = new OEMDetectionController().detectOEMs(List.<HidDevice>of(otherVendor, booting, silent));

        assertTrue(found.isEmpty());
        assertTrue(otherVendor.written().isEmpty());
        assertTrue(booting.written().isEmpty());
        assertEquals(1, silent.written().size());
    }
}
