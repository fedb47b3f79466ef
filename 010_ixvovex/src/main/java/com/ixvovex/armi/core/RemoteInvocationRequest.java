package com.ixvovex.armi.core;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ICompletionHandler;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * A two-way call: execute sends it and waits for the reply, which goes to the completion handler;
 * an error reply becomes a UserException, no reply in time a TimeOutException.
 */
class RemoteInvocationRequest implements IRemoteRequest {

    private final IPacket m_Packet;
    private final ICompletionHandler m_CompletionHandler;
    private final Connection m_Connection;
    private final RemoteInvocationCompletionHandler m_Rich;
    private final int m_nTimeoutMs;
    private IPacketInserter m_Inserter;

    RemoteInvocationRequest(IPacket packet, ICompletionHandler completionHandler, Connection connection,
            RemoteInvocationCompletionHandler rich, int nTimeoutMs) {
        m_Packet = packet;
        m_CompletionHandler = completionHandler;
        m_Connection = connection;
        m_Rich = rich;
        m_nTimeoutMs = nTimeoutMs;
    }

    @Override
    public IPacketInserter getPacketInserter() {
        if (m_Inserter == null) {
            m_Inserter = m_Packet.getPacketInserter();
        }
        return m_Inserter;
    }

    @Override
    public void execute() throws TimeOutException, UserException {
        PacketFactory packetFactory = m_Connection.getPacketFactory();
        m_Connection.enqueue(m_Packet);
        if (!m_Rich.await(m_nTimeoutMs)) {
            packetFactory.forgetCompletionHandler(m_Rich);
            throw new TimeOutException("no reply within " + m_nTimeoutMs + " ms from " + m_Connection.getRemoteURI());
        }
        if (m_Rich.getFailure() != null) {
            throw new ConnectionException(m_Rich.getFailure());
        }
        IPacket reply = m_Rich.getReply();
        IPacketExtractor pe = reply.getPacketExtractor();
        if (reply.getType() == IPacket.ERROR) {
            pe.enterScope(PacketFactory.ERROR_NAMES);
            int code = pe.extractInt(0, null);
            String message = pe.extractString(1, null);
            pe.leaveScope();
            throw new UserException(code, message);
        }
        m_CompletionHandler.complete(pe);
    }

    /** Sends without waiting; the reply, if it comes, is dropped. */
    @Override
    public void execute_async() {
        m_Connection.getPacketFactory().forgetCompletionHandler(m_Rich);
        m_Connection.enqueue(m_Packet);
    }
}
