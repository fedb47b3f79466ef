package com.ixvovex.armi.core;

import com.ixvovex.net4j.IChannel;

/**
 * Makes the connection that takes over a channel once its handshake has succeeded.
 */
interface IConnectionFactory {

    IBaseConnection createConnection(IChannel channel, boolean bPassive, String strPacketProtocol, String strResource);
}
