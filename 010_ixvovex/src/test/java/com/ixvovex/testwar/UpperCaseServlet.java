package com.ixvovex.testwar;

import java.nio.ByteBuffer;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/** WebSocket servlet of the test ws-proxy WAR: sends every binary frame back in upper case. */
public class UpperCaseServlet extends JettyWebSocketServlet {
    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        factory.register(Socket.class);
    }

    @WebSocket
    public static class Socket {
        private Session session;

        @OnWebSocketOpen
        public void onOpen(Session session) {
            this.session = session;
        }

        @OnWebSocketMessage
        public void onBinary(ByteBuffer buf, Callback callback) {
            ByteBuffer reply = ByteBuffer.allocate(buf.remaining());
            while (buf.hasRemaining()) {
                reply.put((byte) Character.toUpperCase(buf.get()));
            }
            session.sendBinary(reply.flip(), callback);
        }
    }
}
