package com.ixvovex.armi.core;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.ITransportProtocol;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connections and listen services of one core. Opens the connections that the core asks for
 * by URI (following redirects) and makes those that its listen services accept.
 */
class ConnectionStore implements IConnectionFactory {

    private static Logger logger = LoggerFactory.getLogger(ConnectionStore.class);

    private static final int MAX_REDIRECTS = 5;

    private final Engine m_Engine;
    private final List<IBaseConnection> m_listConnections = new ArrayList<>();
    private final List<ConnectionService> m_listServices = new ArrayList<>();
    /** Connections this core opened, by the URI they were asked for. */
    private final Map<String, Connection> m_mapOpened = new HashMap<>();
    /** Held while opening, so two callers do not open the same URI twice; the store lock is not. */
    private final Object m_OpenLock = new Object();

    ConnectionStore(Engine engine) {
        m_Engine = engine;
    }

    @Override
    public IBaseConnection createConnection(IChannel channel, boolean bPassive, String strPacketProtocol, String strResource) {
        Connection connection = new Connection(m_Engine, this, bPassive, channel,
                m_Engine.getPacketProtocol(strPacketProtocol), m_Engine.getDispatcherPool(), strResource);
        add(connection);
        return connection;
    }

    synchronized void add(IBaseConnection connection) {
        m_listConnections.add(connection);
    }

    synchronized void removeConnection(IBaseConnection connection) {
        m_listConnections.remove(connection);
        m_mapOpened.values().remove(connection);
    }

    synchronized void addConnectionService(ConnectionService service) {
        m_listServices.add(service);
    }

    synchronized void removeConnectionService(ConnectionService service) {
        m_listServices.remove(service);
    }

    /** The open connection to the URI, opened now if there is none. */
    Connection getConnection(String strUri) throws TimeOutException {
        synchronized (m_OpenLock) {
            return openConnection(strUri);
        }
    }

    private Connection openConnection(String strUri) throws TimeOutException {
        Connection connection;
        synchronized (this) {
            connection = m_mapOpened.get(strUri);
        }
        if (connection != null && connection.isOpen()) {
            return connection;
        }
        String strTarget = strUri;
        for (int nRedirects = 0; nRedirects <= MAX_REDIRECTS; nRedirects++) {
            Target target = new Target(strTarget);
            ActiveConnectionHandshake handshake = new ActiveConnectionHandshake();
            IChannel channel;
            try {
                channel = target.transport.openChannel(strTarget, handshake, "");
            }
            catch (RuntimeException ex) {
                throw new ConnectionException("cannot connect to " + strTarget + ": " + ex.getMessage());
            }
            handshake.start(target.strResource, Collections.singletonList("json"));
            ResourceResult result = handshake.awaitResult(m_Engine.getConfig().getConnectTimeout());
            if (result == null) {
                channel.close();
                throw new TimeOutException("no handshake answer from " + strTarget);
            }
            if (result.resultCode == 0) {
                connection = (Connection) createConnection(channel, false, result.strData, target.strResource);
                channel.setChannelHandler(connection);
                synchronized (this) {
                    m_mapOpened.put(strUri, connection);
                }
                return connection;
            }
            channel.close();
            if (result.resultCode != 1) {
                throw new ConnectionException("connection to " + strTarget + " refused (" + result.resultCode
                        + (result.remoteCode != 0 ? "/" + result.remoteCode : "") + "): " + result.strData);
            }
            logger.debug("redirected from {} to {}", strTarget, result.strData);
            strTarget = result.strData;
        }
        throw new ConnectionException("more than " + MAX_REDIRECTS + " redirects for " + strUri);
    }

    /**
     * Answers a passive handshake as the core at the URI answers it, and on success relays the bytes
     * of both channels through a ForwardConnection.
     */
    void forward(PassiveConnectionHandshake passive, String strUri, List<String> listEncodings, String strOptions) {
        try {
            Target target = new Target(strUri);
            ActiveConnectionHandshake handshake = new ActiveConnectionHandshake();
            IChannel activeChannel = target.transport.openChannel(strUri, handshake, strOptions);
            handshake.start(target.strResource, listEncodings);
            ResourceResult result = handshake.awaitResult(m_Engine.getConfig().getConnectTimeout());
            if (result == null || result.resultCode != 0) {
                activeChannel.close();
                passive.completeDisconnect(result != null ? result : new ResourceResult(-10, "no handshake answer from " + strUri));
                return;
            }
            passive.completeUseConnection((passiveChannel, bPassive, strProtocol, strResource) -> {
                ForwardConnection forward = new ForwardConnection(this, m_Engine, passiveChannel, activeChannel,
                        strResource, m_Engine.getConfig());
                activeChannel.setChannelHandler(forward.getPeer());
                add(forward);
                return forward;
            }, result.strData, target.strResource);
        }
        catch (RuntimeException ex) {
            logger.warn("forwarding to {} failed", strUri, ex);
            passive.completeDisconnect(new ResourceResult(-10, "forwarding to " + strUri + " failed: " + ex.getMessage()));
        }
    }

    /** Closes every listen service and connection. */
    void shutdown() {
        List<ConnectionService> services;
        List<IBaseConnection> connections;
        synchronized (this) {
            services = new ArrayList<>(m_listServices);
            connections = new ArrayList<>(m_listConnections);
        }
        for (ConnectionService service : services) {
            service.close();
        }
        for (IBaseConnection connection : connections) {
            connection.shutdown(true, 1000);
        }
    }

    /**
     * A URI split into its transport and the resource (path and query) asked for in the handshake.
     * The transport gets the whole URI: a tcp channel uses only host and port, a ws channel also
     * the path.
     */
    private final class Target {
        final ITransportProtocol transport;
        final String strResource;

        Target(String strUri) {
            try {
                URI uri = new URI(strUri);
                transport = m_Engine.getTransportProtocol(uri.getScheme());
                if (transport == null) {
                    throw new ConnectionException("no transport for '" + uri.getScheme() + "' in " + strUri);
                }
                strResource = uri.getRawPath() == null ? "" : uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
            catch (URISyntaxException ex) {
                throw new ConnectionException("bad URI " + strUri + ": " + ex.getMessage());
            }
        }
    }
}
