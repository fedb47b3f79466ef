package com.ixvovex.net4j;

/**
 * A kind of channel, named by its URI scheme (such as tcp or ws).
 */
public interface ITransportProtocol {

    String getName();

    IChannel openChannel(String uri, IChannelHandler channelHandler, String options);

    IChannelServer startChannelServer(String uri, IChannelAcceptor connectionAcceptor, String options);
}
