package com.belnozo.service.io;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.service.DaisyChain.UsbComDaisyChainCommandBuilder;

import org.junit.jupiter.api.Test;

class ComIOServiceTest {

    @Test
    void passthruWaitsForTheTimeoutOfTheFrame() throws Exception {
        // a beep for the handheld at position 1 with no wait for a reply, on a line where nothing answers
        byte[] frame = new UsbComDaisyChainCommandBuilder().buildPassthruCommand("1", 0, "B".getBytes());
        ComIOService io = new ComIOService("OFFLINE");

        long start = System.currentTimeMillis();
        io.sendReceiveDaisyChain(frame);
        long waited = System.currentTimeMillis() - start;

        assertTrue(waited < 3000, "waited " + waited + " ms");
    }
}
