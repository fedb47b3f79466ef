/*
 * Accepts incoming channels for a listening server and gives each one a passive handshake tied to
 * the shared handshake thread. setChannelServer stores the server and takes its local URI, which
 * object2uri joins to an object id with "?". close removes the service from the connection store,
 * closes the server and drops its references; after that, accept returns null under the same lock
 * instead of starting a handshake. The fair lock orders accept, setChannelServer and close against
 * each other.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IConnectionService;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectionService implements IConnectionService, IChannelAcceptor {

    private static Logger logger = LoggerFactory.getLogger(ConnectionService.class);

    private final Lock m_Lock = new ReentrantLock( true );
    private ConnectionStore m_ConnectionStore;
    private ConnectionHandshakeThread m_HandshakeThread;
    private IChannelServer m_ChannelServer;
    private String m_strLocalURI;

    ConnectionService( ConnectionStore connectionStore, ConnectionHandshakeThread connectionHandshakeThread ) {
        // store the supplied pointers
        m_ConnectionStore = connectionStore;
        m_HandshakeThread = connectionHandshakeThread;
    }

    @Override
    public String getLocalURI() {
        logger.trace( "getLocalURI()" );
        return m_strLocalURI;
    }

    @Override
    public void close() {
        logger.trace( "close()" );

        m_Lock.lock();
        try {

            // deregister from the connection store
            m_ConnectionStore.removeConnectionService( this );

            // close the channel server
            m_ChannelServer.close();

            // delete pointers
            m_HandshakeThread = null;
            m_ConnectionStore = null;
            m_ChannelServer = null;
        }
        finally {
            m_Lock.unlock();
        }
    }

    @Override
    public String object2uri( ISkeletonObject skeleton ) {
        logger.trace( "object2uri()" );
        // The URI is the server's local URI, a "?", then the object's local id.
        return m_strLocalURI + "?" + skeleton.getLocalObjectId();
    }

    @Override
    public IChannelHandler accept( IChannel newChannel ) {

        logger.trace( "accept('" + newChannel.getRemoteURI() + "')" );

        IChannelHandler result = null;
        m_Lock.lock();
        try {

            // this happens when a server.close() was called still right after a client
            // wanted to establish a connection - just ignore
            if ( m_ChannelServer == null || m_ConnectionStore == null ) {
                logger.warn( "Connection service in deinitialized state, returning null" );
                return null;
            }

            // create the passive handshake for the new channel
            result = new PassiveConnectionHandshake( newChannel, m_HandshakeThread );
        }
        finally {
            m_Lock.unlock();
        }

        return result;
    }

    /**
     * Also sets the local URI used by getLocalURI and object2uri, so it must run before those give
     * a useful value.
     */
    void setChannelServer( IChannelServer channelServer ) {

        logger.trace( "setChannelServer()" );

        m_Lock.lock();
        try {
            // store the channelserver pointer
            m_ChannelServer = channelServer;
            // set the local URI
            m_strLocalURI = m_ChannelServer.getLocalURI();
        }
        finally {
            m_Lock.unlock();
        }
    }
}
