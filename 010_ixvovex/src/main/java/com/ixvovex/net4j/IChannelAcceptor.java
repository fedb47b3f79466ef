package com.ixvovex.net4j;

/**
 * Gives each channel that a channel server accepts its first handler; null refuses the channel.
 */
public interface IChannelAcceptor {

    IChannelHandler accept(IChannel newChannel);
}
