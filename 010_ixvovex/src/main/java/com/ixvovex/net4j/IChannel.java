package com.ixvovex.net4j;

import java.nio.channels.WritableByteChannel;

/**
 * One byte channel between two endpoints, named by URIs of scheme and authority; its events go to
 * the current channel handler.
 */
public interface IChannel {

    String getLocalURI();

    String getRemoteURI();

    IChannelHandler getChannelHandler();

    void setChannelHandler(IChannelHandler newChannelHandler);

    /** Writes directly to the channel, without waiting for an onWrite event. */
    WritableByteChannel getWritableByteChannel();

    void close();
}
