package com.ixvovex.armi.core;

import com.ixvovex.armi.IConnection;
import com.ixvovex.net4j.IChannelHandler;

/**
 * A connection as the core keeps it: the handler of its channel, which can be shut down.
 */
interface IBaseConnection extends IConnection, IChannelHandler {

    /**
     * Closes the connection; with bFlushMessagesFirst it first waits up to nFlushTimeoutMs (-1: no
     * limit) for queued packets to go out.
     */
    void shutdown(boolean bFlushMessagesFirst, int nFlushTimeoutMs);
}
