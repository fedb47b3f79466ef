package com.ixvovex.armi;

/**
 * An encoding of packets, named as in the handshake (such as json).
 */
public interface IPacketProtocol {

    String getName();

    IPacketReceiver createPacketReceiver(ICore core);

    IPacket createPacket(ICore core, IConnection connection, int type, int requestId, int objectId, int methodId);
}
