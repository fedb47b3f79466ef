package com.ixvovex.net4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RingByteBufferTest {

    @Test
    void relaysInOrderAcrossTheWrapAndStopsReadingWhenFull() throws Exception {
        RingByteBuffer ring = new RingByteBuffer(8);
        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream("abcdefghijklmnop".getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        WritableByteChannel out = Channels.newChannel(sink);

        assertEquals(8, ring.readFrom(in));
        assertFalse(ring.hasReadRemaining());
        assertEquals(0, ring.readFrom(in));
        assertEquals(8, ring.writeTo(out));

        java.nio.ByteBuffer five = java.nio.ByteBuffer.allocate(5);
        in.read(five);
        ring.readFrom(Channels.newChannel(new ByteArrayInputStream(five.array())));  // "ijklm": fills 0..4
        ring.writeTo(new WritableByteChannel() {  // takes only 3 bytes: "ijk"
            public int write(java.nio.ByteBuffer src) throws java.io.IOException {
                java.nio.ByteBuffer part = src.slice().limit(3);
                src.position(src.position() + 3);
                return out.write(part);
            }
            public boolean isOpen() { return true; }
            public void close() { }
        });
        assertEquals(3, ring.readFrom(in));  // "nop" at 5..7
        assertEquals(-1, ring.readFrom(in));
        while (ring.hasWriteRemaining()) {
            ring.writeTo(out);
        }
        assertEquals("abcdefghijklmnop", sink.toString(StandardCharsets.US_ASCII));
        assertTrue(ring.hasReadRemaining());
    }
}
