package com.belnozo.service.DaisyChain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UsbComDaisyChainCommandBuilderTest {

    @Test
    void passthruLengthCountsTheBytesAfterIt() {
        UsbComDaisyChainCommandBuilder builder = new UsbComDaisyChainCommandBuilder();
        // as in the query frames, where 2 counts the command and the position
        byte[] query = builder.buildGetInfoCommand("1");
        assertEquals(query.length - 2, query[1]);

        byte[] passthru = builder.buildPassthruCommand("1", 5, "B".getBytes());
        assertEquals(passthru.length - 2, passthru[1]);
    }
}
