package com.ixvovex.armi.core;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IResolveResult;
import com.ixvovex.armi.IResourceResolver;
import com.ixvovex.net4j.IChannel;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the resource resolver about each connection request that a listen service receives, one at
 * a time on a thread of its own, and completes the handshake with the answer.
 */
class ConnectionHandshakeThread extends Thread {

    private static Logger logger = LoggerFactory.getLogger(ConnectionHandshakeThread.class);

    private final Engine m_Engine;
    private final IResourceResolver m_Resolver;
    private final ConnectionStore m_ConnectionStore;
    private final BlockingQueue<Runnable> m_Queue = new LinkedBlockingQueue<>();
    private volatile boolean m_bRunning = true;

    ConnectionHandshakeThread(Engine engine, IResourceResolver resolver, ConnectionStore connectionStore) {
        super("armi-handshake");
        setDaemon(true);
        m_Engine = engine;
        m_Resolver = resolver;
        m_ConnectionStore = connectionStore;
    }

    void queueRequest(PassiveConnectionHandshake handshake, String strResource, List<String> listEncoding) {
        m_Queue.add(() -> m_Resolver.onResolve(m_Engine, handshake.getChannel(), strResource, listEncoding,
                new Result(handshake, strResource)));
    }

    @Override
    public void run() {
        while (m_bRunning) {
            try {
                m_Queue.take().run();
            }
            catch (InterruptedException ex) {
                return;
            }
            catch (RuntimeException ex) {
                logger.error("resolving a connection request failed", ex);
            }
        }
    }

    void terminate() {
        m_bRunning = false;
        interrupt();
    }

    /** The resolver's answer for one handshake. */
    private final class Result implements IResolveResult {
        private final PassiveConnectionHandshake m_Handshake;
        private final String m_strResource;

        Result(PassiveConnectionHandshake handshake, String strResource) {
            m_Handshake = handshake;
            m_strResource = strResource;
        }

        @Override
        public void accept(IChannel channel, List<String> encodings) {
            for (String encoding : encodings) {
                if (m_Engine.getPacketProtocol(encoding) != null) {
                    m_Handshake.completeUseConnection(m_ConnectionStore, encoding, m_strResource);
                    return;
                }
            }
            m_Handshake.completeDisconnect(new ResourceResult(-10, "none of the encodings " + encodings + " is supported"));
        }

        @Override
        public void acceptProxy(IChannel channel, List<String> encodings, String uri, String options) {
            m_ConnectionStore.forward(m_Handshake, uri, encodings, options);
        }

        @Override
        public void reject(IChannel channel, int code, String message) {
            m_Handshake.completeDisconnect(new ResourceResult(-10, message, code));
        }
    }
}
