package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A fixed-size circular buffer between a channel that is read from and one that is written to.
 * Not thread safe: the caller holds the lock.
 */
public class RingByteBuffer {

    private final ByteBuffer buffer;
    private int start;
    private int size;

    public RingByteBuffer(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
    }

    /** True while there is room to read more bytes in. */
    public boolean hasReadRemaining() {
        return size < buffer.capacity();
    }

    /** True while there are bytes to write out. */
    public boolean hasWriteRemaining() {
        return size > 0;
    }

    /**
     * Reads as many bytes as fit without wrapping; returns their number, or -1 at end of stream.
     */
    public int readFrom(ReadableByteChannel inputChannel) throws IOException {
        int end = (start + size) % buffer.capacity();
        int room = end < start || size == buffer.capacity() ? start - end : buffer.capacity() - end;
        ByteBuffer window = buffer.duplicate();
        window.limit(end + room).position(end);
        int n = inputChannel.read(window);
        if (n > 0) {
            size += n;
        }
        return n;
    }

    /**
     * Writes as many bytes as the channel takes, up to the end of the buffer; returns their number.
     */
    public int writeTo(WritableByteChannel outputChannel) throws IOException {
        int count = Math.min(size, buffer.capacity() - start);
        ByteBuffer window = buffer.duplicate();
        window.limit(start + count).position(start);
        int n = outputChannel.write(window);
        start = (start + n) % buffer.capacity();
        size -= n;
        return n;
    }
}
