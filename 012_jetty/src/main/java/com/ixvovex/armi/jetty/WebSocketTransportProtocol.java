/*
 * Provides the server-only "ws" transport that the servlet registers with the ARMI core.
 * startChannelServer creates the single WebSocketChannelServer, and the servlet's configure later
 * reads it through getChannelServer to make it Jetty's websocket creator, so the server must exist
 * before configure runs.
 */
package com.ixvovex.armi.jetty;

import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ITransportProtocol;

/**
 * The "ws" transport protocol; only a single server side channel server is supported.
 */
class WebSocketTransportProtocol implements ITransportProtocol {

    private WebSocketChannelServer channelServer;

    @Override
    public String getName() {
        return "ws";
    }

    @Override
    public IChannel openChannel(String uri, IChannelHandler channelHandler, String options) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IChannelServer startChannelServer(String uri, IChannelAcceptor connectionAcceptor, String options) {
        // A second start throws, because the field holds only one server and configure gives Jetty
        // only one creator.
        if (null != getChannelServer()) {
            throw new RuntimeException("channel server already started");
        }
        setChannelServer(new WebSocketChannelServer(uri, connectionAcceptor, options));

        return getChannelServer();
    }

    /**
     * Returns null until startChannelServer has run.
     */
    public WebSocketChannelServer getChannelServer() {
        return channelServer;
    }

    public void setChannelServer(WebSocketChannelServer channelServer) {
        this.channelServer = channelServer;
    }
}
