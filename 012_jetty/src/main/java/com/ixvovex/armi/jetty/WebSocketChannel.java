package com.ixvovex.armi.jetty;

import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelHandler;

import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This Channel is intended for mapping Servlet requests that generate an ARMI connection.
 * The websocket events are delegated to a {@link WebsocketChannelHandlerBridge}.
 */
public class WebSocketChannel extends WebSocketAdapter implements IChannel {

    private final static Logger logger = LoggerFactory.getLogger(WebSocketChannel.class);
    private IChannelHandler m_ChannelHandler;
    // The web socket is defined by these two URIs:
    private final String m_strLocalURI;
    private final String m_strRemoteURI;
    //
    private final String m_strRequestPath;
    private final List<Cookie> m_listRequestCookies;

    /**
     * Every socket event and every close is delegated to this bridge, so it must be set before any
     * event comes in.
     */
    private WebsocketChannelHandlerBridge bridge;

    /**
     * The remote and local URI, request path and cookies are taken from the
     * upgrade request.
     *
     * @param request
     * @param bridge
     */
    WebSocketChannel(HttpServletRequest request, WebsocketChannelHandlerBridge bridge) {
        //
        this.m_strRequestPath = request.getRequestURI() == null ? ""
                : request.getRequestURI().replace(request.getServletPath(), "");

        Cookie[] cookies = request.getCookies();
        // A request with no cookies gives an empty list, never null, so callers can iterate it
        // without a check.
        this.m_listRequestCookies = cookies == null ? Collections.<Cookie>emptyList() : Arrays.asList(cookies);
        //
        this.m_strLocalURI = "ws://" + request.getLocalAddr() + ":" + request.getLocalPort();
        this.m_strRemoteURI = "ws://" + request.getRemoteAddr() + ":" + request.getRemotePort();
        this.bridge = bridge;
    }

    public String getRequestPath() {
        return this.m_strRequestPath;
    }

    public List<Cookie> getRequestCookies() {
        return this.m_listRequestCookies;
    }

    @Override
    public void onWebSocketText(String message) {
        bridge.onMessage(message);
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        bridge.onMessage(payload, offset, len);
    }

    public void onWebSocketConnect(IWebSocketSession connection) {
        // TODO:
        // now do pre onOpen which to have asyn Runnable so that 
        // the onRead is done under the lock of onMessage.
        bridge.onOpen(connection);
    }

    /**
     * Jetty calls this overload; the session is wrapped so the bridge only depends on
     * IWebSocketSession.
     */
    public void onWebSocketConnect(Session connection) {
        // wrap the Jetty session
        onWebSocketConnect(new WebSocketSession(connection));
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        bridge.onClose(statusCode, reason);
    }
    
    public String getLocalURI() {
        logger.trace("getLocalURI() -> {}", m_strLocalURI);
        return m_strLocalURI;
    }

    public String getRemoteURI() {
        logger.trace("getRemoteURI -> {}", m_strRemoteURI);
        return m_strRemoteURI;
    }

    public void close() {
        bridge.close();
    }

    // +===========================================================================
    //   Implementation
    // -===========================================================================
    @Override
    public IChannelHandler getChannelHandler() {
        logger.trace("getChannelHandler() -> {}", m_ChannelHandler);
        return m_ChannelHandler;
    }

    @Override
    public void setChannelHandler(IChannelHandler newChannelHandler) {
        logger.trace("setChannelHandler({})", newChannelHandler);
        this.m_ChannelHandler = newChannelHandler;
        // The handler is passed on to the bridge too, because the bridge is what reads into and
        // writes from it.
        this.bridge.setChannelHandler(m_ChannelHandler);
    }

    public WritableByteChannel getWritableByteChannel() {
        return bridge.getWritableByteChannel();
    }

    public void setStuffDoer(WebsocketChannelHandlerBridge bridge) {
        this.bridge = bridge;
    }
}
