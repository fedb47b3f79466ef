/*
 * Wraps a Jetty websocket Session behind IWebSocketSession, so that
 * WebSocketChannel.onWebSocketConnect can hand the bridge a connection for sending frames and
 * closing without exposing the Jetty API.
 */
package com.ixvovex.armi.jetty;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;

public class WebSocketSession implements IWebSocketSession {

    private final Session m_Session;

    WebSocketSession(Session session) {
        this.m_Session = session;
    }

    @Override
    public void sendString(String data) throws IOException {
        // Blocking send of one text frame through the session's remote endpoint; any IOException
        // goes to the caller.
        m_Session.getRemote().sendString(data);
    }

    @Override
    public boolean isOpen() {
        return m_Session.isOpen();
    }

    @Override
    public void close(int statusCode, String reason) {
        m_Session.close(statusCode, reason);
    }

    @Override
    public void close() {
        m_Session.close();
    }

    @Override
    public void sendBytes(ByteBuffer data) throws IOException {
        m_Session.getRemote().sendBytes(data);
    }
}
