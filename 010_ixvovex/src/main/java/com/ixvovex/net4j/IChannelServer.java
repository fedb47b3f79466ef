package com.ixvovex.net4j;

/**
 * Accepts channels at a local URI and hands each to its channel acceptor.
 */
public interface IChannelServer {

    String getLocalURI();

    void close();

    IChannelAcceptor getChannelAcceptor();

    void setChannelAcceptor(IChannelAcceptor channelAcceptor);
}
