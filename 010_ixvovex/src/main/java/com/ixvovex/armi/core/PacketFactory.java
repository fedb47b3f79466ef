package com.ixvovex.armi.core;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.MethodInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the packets of one connection and pairs replies with the calls that wait for them.
 */
class PacketFactory {

    private static Logger logger = LoggerFactory.getLogger(PacketFactory.class);

    /** The body of an ERROR packet. */
    static final String[] ERROR_NAMES = {"code", "message"};

    private final ICore m_Core;
    private final Connection m_Connection;
    private final IPacketProtocol m_Protocol;
    private final Map<Integer, RemoteInvocationCompletionHandler> m_mapPending = new HashMap<>();
    private int m_nLastRequestId;

    PacketFactory(ICore theCore, Connection connection, IPacketProtocol protocol) {
        m_Core = theCore;
        m_Connection = connection;
        m_Protocol = protocol;
    }

    ICore getCore() {
        return m_Core;
    }

    Connection getConnection() {
        return m_Connection;
    }

    /** A two-way request when rich is given (it then waits for the reply), else a one-way one. */
    synchronized IPacket createRequestPacket(int objectId, MethodInfo methodInfo, RemoteInvocationCompletionHandler rich) {
        if (rich == null) {
            return m_Protocol.createPacket(m_Core, m_Connection, IPacket.NOTIFY, 0, objectId, methodInfo.getId());
        }
        int requestId = ++m_nLastRequestId;
        rich.setRequestId(requestId);
        m_mapPending.put(requestId, rich);
        return m_Protocol.createPacket(m_Core, m_Connection, IPacket.REQUEST, requestId, objectId, methodInfo.getId());
    }

    IPacket createReplyPacket(IPacket request) {
        return m_Protocol.createPacket(m_Core, m_Connection, IPacket.REPLY, request.getRequestId(), request.getObjectId(),
                request.getMethodId());
    }

    IPacket createErrorPacket(IPacket request, int code, String message) {
        IPacket error = m_Protocol.createPacket(m_Core, m_Connection, IPacket.ERROR, request.getRequestId(),
                request.getObjectId(), request.getMethodId());
        IPacketInserter pi = error.getPacketInserter();
        pi.enterScope(ERROR_NAMES);
        pi.insertInt(0, code);
        pi.insertString(1, message == null ? "" : message);
        pi.leaveScope();
        return error;
    }

    /** Hands a REPLY or ERROR packet to the call that waits for it. */
    void handleReply(IPacket reply) {
        RemoteInvocationCompletionHandler rich;
        synchronized (this) {
            rich = m_mapPending.remove(reply.getRequestId());
        }
        if (rich == null) {
            logger.debug("dropping reply {} that no call waits for", reply.getRequestId());
        } else {
            rich.complete(reply);
        }
    }

    synchronized void forgetCompletionHandler(RemoteInvocationCompletionHandler rich) {
        m_mapPending.remove(rich.getRequestId());
    }

    /** Every waiting call fails: the connection is going away. */
    synchronized void clearCompletionHandlers() {
        for (RemoteInvocationCompletionHandler rich : m_mapPending.values()) {
            rich.fail("Connection to remote object has been terminated");
        }
        m_mapPending.clear();
    }
}
