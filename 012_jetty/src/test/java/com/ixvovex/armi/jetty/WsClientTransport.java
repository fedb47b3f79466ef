package com.ixvovex.armi.jetty;

import com.ixvovex.armi.jetty.websocket.WebsocketChannelEncoding;
import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ITransportProtocol;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * The client side of 012's ws transport, for tests: an ARMI core opens ws:// channels with it,
 * one JSON text message per packet, through 012's own channel bridge.
 */
public class WsClientTransport implements ITransportProtocol {

    private final WebSocketClient client = new WebSocketClient();

    @Override
    public String getName() {
        return "ws";
    }

    @Override
    public IChannel openChannel(String uri, IChannelHandler channelHandler, String options) {
        try {
            if (!client.isStarted()) {
                client.start();
            }
            Channel channel = new Channel(URI.create(uri), channelHandler);
            client.connect(channel, URI.create(uri)).get(10, TimeUnit.SECONDS);
            return channel;
        } catch (Exception ex) {
            throw new IllegalStateException("cannot open " + uri, ex);
        }
    }

    @Override
    public IChannelServer startChannelServer(String uri, IChannelAcceptor connectionAcceptor, String options) {
        throw new UnsupportedOperationException("client only");
    }

    public void stop() throws Exception {
        client.stop();
    }

    private static final class Channel extends WebSocketAdapter implements IChannel {
        private final URI uri;
        private final WebsocketChannelHandlerBridgeImpl bridge = new WebsocketChannelHandlerBridgeImpl(WebsocketChannelEncoding.JSON);
        private IChannelHandler handler;

        Channel(URI uri, IChannelHandler handler) {
            this.uri = uri;
            setChannelHandler(handler);
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            bridge.onOpen(new IWebSocketSession() {
                public boolean isOpen() {
                    return session.isOpen();
                }

                public void sendBytes(ByteBuffer data) throws IOException {
                    session.getRemote().sendBytes(data);
                }

                public void sendString(String data) throws IOException {
                    session.getRemote().sendString(data);
                }

                public void close() {
                    session.close();
                }

                public void close(int closeCode, String message) {
                    session.close(closeCode, message);
                }
            });
        }

        @Override
        public void onWebSocketText(String message) {
            bridge.onMessage(message);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            bridge.onClose(statusCode, reason);
        }

        public String getLocalURI() {
            return "ws://" + getSession().getLocalAddress().getHostString() + ":" + getSession().getLocalAddress().getPort();
        }

        public String getRemoteURI() {
            return "ws://" + uri.getRawAuthority();
        }

        public IChannelHandler getChannelHandler() {
            return handler;
        }

        public void setChannelHandler(IChannelHandler newChannelHandler) {
            handler = newChannelHandler;
            bridge.setChannelHandler(newChannelHandler);
        }

        public WritableByteChannel getWritableByteChannel() {
            return bridge.getWritableByteChannel();
        }

        public void close() {
            bridge.close();
        }
    }
}
