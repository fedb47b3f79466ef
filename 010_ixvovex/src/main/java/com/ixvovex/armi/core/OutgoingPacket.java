package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A packet waiting in a connection's send queue; packets leave in the order they were queued.
 */
class OutgoingPacket implements Comparable<OutgoingPacket> {

    private static final AtomicLong g_Sequence = new AtomicLong();

    private IPacket m_Packet;
    private final long m_nSequence = g_Sequence.incrementAndGet();

    OutgoingPacket(IPacket packet) {
        m_Packet = packet;
    }

    IPacket getPacket() {
        return m_Packet;
    }

    void destroy() {
        m_Packet = null;
    }

    @Override
    public int compareTo(OutgoingPacket other) {
        return Long.compare(m_nSequence, other.m_nSequence);
    }
}
