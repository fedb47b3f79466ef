package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.UserException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs incoming calls on worker threads, so that a called object may itself call out and wait;
 * replies go straight to the waiting call.
 */
class DispatcherPool {

    private static Logger logger = LoggerFactory.getLogger(DispatcherPool.class);

    private final Engine m_Engine;
    private final ExecutorService m_Executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "armi-dispatch");
        t.setDaemon(true);
        return t;
    });

    DispatcherPool(Engine engine) {
        m_Engine = engine;
    }

    void dispatch(IPacket packet, PacketFactory packetFactory) {
        packet.setConnection(packetFactory.getConnection());
        if (packet.getType() == IPacket.REPLY || packet.getType() == IPacket.ERROR) {
            packetFactory.handleReply(packet);
        } else {
            m_Executor.execute(() -> invoke(packet, packetFactory));
        }
    }

    private void invoke(IPacket request, PacketFactory packetFactory) {
        boolean bTwoWay = request.getType() == IPacket.REQUEST;
        IPacket reply = null;
        try {
            ISkeletonObject skeleton = m_Engine.getHostedObject(request.getObjectId());
            if (skeleton == null) {
                throw new UserException(-1, "no object with id " + request.getObjectId());
            }
            if (bTwoWay) {
                reply = packetFactory.createReplyPacket(request);
                skeleton.invokePacket(request.getMethodId(), request.getPacketExtractor(), reply.getPacketInserter());
            } else {
                skeleton.notifyPacket(request.getMethodId(), request.getPacketExtractor());
            }
        } catch (UserException ex) {
            reply = bTwoWay ? packetFactory.createErrorPacket(request, ex.getCode(), ex.getMessage()) : null;
        } catch (RuntimeException ex) {
            logger.warn("call of method {} on object {} failed", request.getMethodId(), request.getObjectId(), ex);
            reply = bTwoWay ? packetFactory.createErrorPacket(request, -1, String.valueOf(ex)) : null;
        }
        if (reply != null) {
            packetFactory.getConnection().enqueue(reply);
        }
    }

    void shutdown() {
        m_Executor.shutdown();
    }
}
