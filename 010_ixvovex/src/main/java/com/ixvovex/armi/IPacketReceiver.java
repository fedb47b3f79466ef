package com.ixvovex.armi;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cuts the bytes of a connection into packets.
 */
public interface IPacketReceiver {

    /**
     * Reads what the channel has; true when a packet is complete, which is then set in packet.
     * The end of the stream throws ClosedChannelException.
     */
    boolean receiveData(ReadableByteChannel inputChannel, AtomicReference<IPacket> packet) throws IOException;

    /** True when the bytes already read hold another complete packet, which is then set in packet. */
    boolean receiveNextPacket(AtomicReference<IPacket> packet);
}
