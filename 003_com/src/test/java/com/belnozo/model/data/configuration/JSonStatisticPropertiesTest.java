package com.belnozo.model.data.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.utilities.telemetry.TelemetryUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The identification answer of a scanner ("i"): framed records are made printable, split, named
 * through resource/statisticProperties.json and mapped into the device's serial number, release,
 * configuration id and model.
 */
class JSonStatisticPropertiesTest {

    private static void put(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void identificationAnswerBecomesDeviceInfo() {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.writeBytes(new byte[] {0x01, 0x02});
        put(answer, "S1A2B3C4D5");
        answer.writeBytes(new byte[] {0x03, 0x02});
        put(answer, "A6.1.0");
        answer.writeBytes(new byte[] {0x03, 0x02});
        put(answer, "C43464731");            // "CFG1" in hex
        answer.writeBytes(new byte[] {0x03, 0x02});
        put(answer, "MQD2500");
        answer.writeBytes(new byte[] {0x03, 0x02});
        put(answer, "Zunknown");              // not an identification property: dropped
        answer.writeBytes(new byte[] {0x03, 0x04});

        List<TelemetryParameter> params = TelemetryUtils.parseIdentificationCommand(answer.toByteArray());
        assertEquals("S A C M", params.stream().map(TelemetryParameter::getPropertyId).collect(Collectors.joining(" ")));
        assertEquals("Serial number", params.get(0).getProperty());

        InfoCommand info = new InfoCommand(params, DeviceNodeType.ROOT_DEVICE);
        assertEquals("1A2B3C4D5", info.getSerialNumber());
        assertEquals("6.1.0", info.getFirmwareRelease());
        assertEquals("CFG1", info.getConfigId());
        assertEquals("QD2500", info.getModel());
    }

    @Test
    void eachLinkedDeviceGetsItsOwnChild() {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.writeBytes(new byte[] {0x01, 0x02});
        put(answer, "S1A2B3C4D5");
        answer.writeBytes(new byte[] {0x03, 0x02});
        put(answer, "S!G1!GUN0001");         // serial number of the linked device G1
        answer.writeBytes(new byte[] {0x03, 0x02});
        put(answer, "S!G2!GUN0002");
        answer.writeBytes(new byte[] {0x03, 0x04});

        InfoCommand info = new InfoCommand(TelemetryUtils.parseIdentificationCommand(answer.toByteArray()),
                DeviceNodeType.ROOT_DEVICE);
        assertEquals("1A2B3C4D5", info.getSerialNumber());
        assertEquals("G1 G2", String.join(" ", info.getChildren().keySet()));
        assertEquals("GUN0001", info.getChildren().get("G1").getSerialNumber());
        assertEquals("GUN0002", info.getChildren().get("G2").getSerialNumber());
    }
}
