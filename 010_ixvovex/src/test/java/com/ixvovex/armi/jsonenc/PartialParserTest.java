package com.ixvovex.armi.jsonenc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class PartialParserTest {

    private static final String FIRST = "{\"armi\":\"1.5\",\"request\":{\"resource\":\"/a}\\\"[\",\"encoding\":[\"json\"]}}";

    @Test
    void completesAtTheEndOfAValueSplitAcrossReadsAndLeavesTheRest() throws Exception {
        PartialParser parser = new PartialParser();
        AtomicReference<byte[]> data = new AtomicReference<>(new byte[0]);
        byte[] stream = (FIRST + " {\"next\":1}").getBytes(StandardCharsets.UTF_8);
        int split = FIRST.indexOf('}');  // inside the string "/a}\"[", which must not close anything

        assertFalse(parser.consumeData(ByteBuffer.wrap(stream, 0, split + 1), data));
        ByteBuffer rest = ByteBuffer.wrap(stream, split + 1, stream.length - split - 1);
        assertTrue(parser.consumeData(rest, data));
        assertEquals(FIRST, new String(data.get(), StandardCharsets.UTF_8));
        assertEquals(" {\"next\":1}", StandardCharsets.UTF_8.decode(rest.duplicate()).toString());

        data.set(new byte[0]);
        assertTrue(parser.consumeData(rest, data));
        assertEquals(" {\"next\":1}", new String(data.get(), StandardCharsets.UTF_8));
        assertFalse(rest.hasRemaining());
    }

    @Test
    void decodesACharacterSplitBetweenTwoBuffers() throws Exception {
        PartialParser parser = new PartialParser();
        AtomicReference<String> text = new AtomicReference<>("");
        byte[] stream = "{\"name\":\"Zoë\"}".getBytes(StandardCharsets.UTF_8);
        int split = 12;  // between the two bytes of ë

        assertFalse(parser.consumeData(ByteBuffer.wrap(stream, 0, split), text));
        assertTrue(parser.consumeData(ByteBuffer.wrap(stream, split, stream.length - split), text));
        assertEquals("{\"name\":\"Zoë\"}", text.get());
    }
}
