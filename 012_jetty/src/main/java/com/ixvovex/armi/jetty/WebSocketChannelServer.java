package com.ixvovex.armi.jetty;

import com.ixvovex.armi.jetty.websocket.WebsocketChannelEncoding;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class does create channels for server side of web sockets.
 * <br/>
 * The creation of a WebSocketChannel is done upon a web socket request; the
 * new channel is passed to the channel acceptor, which provides its channel handler.
 */
public class WebSocketChannelServer implements IChannelServer, WebSocketCreator {

    private static Logger logger = LoggerFactory.getLogger(WebSocketChannelServer.class);
    private IChannelAcceptor m_ChannelAcceptor;

    /**
     * The uri and options are not used; only the acceptor is kept.
     */
    WebSocketChannelServer(String uri, IChannelAcceptor connectionAcceptor, String options) {
        this.m_ChannelAcceptor = connectionAcceptor;
    }

    @Override
    public String getLocalURI() {
        // todo:
        return "ws:///";
    }

    @Override
    public void close() {
        // nothing to close
    }

    @Override
    public IChannelAcceptor getChannelAcceptor() {
        return m_ChannelAcceptor;
    }

    @Override
    public void setChannelAcceptor(IChannelAcceptor channelAcceptor) {
        this.m_ChannelAcceptor = channelAcceptor;
    }

    /***
     * Creates the channel for a web socket upgrade request.
     *
     * @param servletUpgradeRequest
     * @param servletUpgradeResponse
     * @return WebSocketChannel, or null if the connection was not accepted
     */
    @Override
    public Object createWebSocket(ServletUpgradeRequest servletUpgradeRequest, ServletUpgradeResponse servletUpgradeResponse) {
        logger.trace("doWebSocketConnect('" + servletUpgradeRequest + ")");

        // Jetty treats a null return as a refusal to upgrade the request.
        return createWebSocket(servletUpgradeRequest.getHttpServletRequest());
    }

    public WebSocketChannel createWebSocket(HttpServletRequest request) {
        logger.trace("createWebSocket('" + request + ")");
        //
        // Only JSON encoding is used
        WebSocketChannel newChannel = new WebSocketChannel(
                request, new WebsocketChannelHandlerBridgeImpl(WebsocketChannelEncoding.JSON));
        //
        // ACCEPT CONNECTION in armi:
        IChannelHandler ch = this.m_ChannelAcceptor.accept(newChannel);
        // the connection is settled and hence the channel handler can be engaged:
        if (null != ch) {
            // Must come before the socket opens, since the bridge calls the handler on every
            // message and write.
            newChannel.setChannelHandler(ch);
        } else {
            logger.trace("not-accept '" + request + "' closing websocket");
            newChannel = null;
        }

        return newChannel;
    }

}
