package com.belnozo.service.telemetry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.oem.OEMData;
import stubs.oemhid.OemScannerStandIn;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The telemetry of a scanner on USB HID: OemHostTelemetryQueryService writes the identification
 * report to the stand-in HID scanner and parses the reports it reads back.
 */
class OemHostTelemetryQueryServiceTest {

    @Test
    void identificationReportsBecomeTelemetry() {
        // 80 bytes: the reply takes two reports (59 data bytes each), the first marked as continued
        byte[] reply = OemScannerStandIn.identificationReply("SG1234567890123", "A610.2.0.057",
                "C43464731", "MGD4590-BK-2D-WLC", "Zunknown record");
        assertEquals(80, reply.length);
        OemScannerStandIn scanner = new OemScannerStandIn("/dev/hidraw-standin", 0x05f9, 0x4204)
                .answer(OEMData.IDENTIFICATION, reply);

        OemHostTelemetryQueryService service = new OemHostTelemetryQueryService(scanner);
        List<TelemetryParameter> telemetry = service.queryInfo();

        assertArrayEquals(OEMData.IDENTIFICATION, scanner.written().get(0));
        assertEquals("S=G1234567890123 A=610.2.0.057 C=43464731 M=GD4590-BK-2D-WLC", telemetry.stream()
                .map(t -> t.getPropertyId() + "=" + t.getValue()).collect(Collectors.joining(" ")));
        assertEquals("Serial number", telemetry.get(0).getProperty());
        assertEquals("/dev/hidraw-standin", service.getConnectionString());
        // every exchange closes the handle again
        assertFalse(scanner.isOpen());
    }

    @Test
    void refusedOrUnansweredIdentificationGivesNull() {
        // the scanner answers NAK (0x15)
        OemScannerStandIn refusing = new OemScannerStandIn("nak", 0x05f9, 0x4204)
                .answer(OEMData.IDENTIFICATION, new byte[] {0x15});
        assertNull(new OemHostTelemetryQueryService(refusing).queryInfo());

        // the scanner stays silent
        OemScannerStandIn silent = new OemScannerStandIn("silent", 0x05f9, 0x4204);
        assertNull(new OemHostTelemetryQueryService(silent).queryInfo());
        assertEquals(1, silent.written().size());

        // an answer without any known record
        OemScannerStandIn unknown = new OemScannerStandIn("unknown", 0x05f9, 0x4204)
                .answer(OEMData.IDENTIFICATION, OemScannerStandIn.identificationReply("Zunknown"));
        assertNull(new OemHostTelemetryQueryService(unknown).queryInfo());
    }
}
