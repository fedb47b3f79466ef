package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteRequest;

/**
 * A one-way call: execute sends it and returns at once.
 */
class RemoteNotifyRequest implements IRemoteRequest {

    private final IPacket m_Packet;
    private final Connection m_Connection;
    private IPacketInserter m_Inserter;

    RemoteNotifyRequest(IPacket packet, Connection connection) {
        m_Packet = packet;
        m_Connection = connection;
    }

    @Override
    public IPacketInserter getPacketInserter() {
        if (m_Inserter == null) {
            m_Inserter = m_Packet.getPacketInserter();
        }
        return m_Inserter;
    }

    @Override
    public void execute() {
        m_Connection.enqueue(m_Packet);
    }

    @Override
    public void execute_async() {
        execute();
    }
}
