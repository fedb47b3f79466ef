/*
 * Adapts a websocket session to the WritableByteChannel interface, so each write sends the
 * buffer's remaining bytes as binary through the session. isOpen and close pass straight through
 * to the session.
 */
package com.ixvovex.armi.jetty.websocket;

import com.ixvovex.armi.jetty.IWebSocketSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryWebSocketWritableByteChannel implements WritableByteChannel {
    private static final Logger logger = LoggerFactory.getLogger(BinaryWebSocketWritableByteChannel.class);

    private IWebSocketSession m_connection;

    public BinaryWebSocketWritableByteChannel(IWebSocketSession connection) {
        m_connection = connection;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {

        // Read before sending, so the returned count is the bytes offered whatever sendBytes does
        // to the position.
        int bytesToWrite = src.remaining();

        m_connection.sendBytes(src);
        // Moves position to the limit so the caller sees the buffer drained; with position 0 and
        // limit 10 it ends at 10, and write returns 10.
        src.position( src.position() + src.remaining() );        // report all bytes as consumed

        return bytesToWrite;
    }
    @Override
    public boolean isOpen() {
        logger.trace("WebSocketByteChannel.isOpen() -> " + m_connection.isOpen() + " )");
        return m_connection.isOpen();
    }
    @Override
    public void close() throws IOException {
        logger.trace("close()");
        m_connection.close();
    }
}
