/*
 * WebSocketChannel forwards open, message and close events to this bridge, which feeds them to the
 * channel handler set through setChannelHandler and provides the writable channel for replies.
 */
package com.ixvovex.armi.jetty;

import com.ixvovex.net4j.IChannelHandler;

import java.nio.channels.WritableByteChannel;

public interface WebsocketChannelHandlerBridge {

    public void setChannelHandler(IChannelHandler channelHandler);

    public void onMessage(String message );

    public void onMessage(byte[] payload, int offset, int len);

    public void onOpen(IWebSocketSession connection);

    public void onClose(int statusCode, String reason);

    public WritableByteChannel getWritableByteChannel();

    public void close();
}
