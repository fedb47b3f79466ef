package com.ixvovex.armi.jetty;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This interface provides an adaption to the WebSocket API provided by Jetty.
 * The IWebSocketSession provide the means for bidirectional communication between client and servers.
 */
public interface IWebSocketSession {

    public boolean isOpen();

    public void sendBytes(ByteBuffer data) throws IOException;

    public void sendString(String data) throws IOException;

    /**
     * Closes the session without a status code or reason.
     */
    public void close();

    /**
     * Closes with the given WebSocket status code and reason text.
     */
    public void close(int closeCode, String message);

}
