package com.ixvovex.armi;

import java.nio.channels.WritableByteChannel;

/**
 * One encoded ARMI message: a header (type, request id, object id, method id) and a body that the
 * packet inserter writes and the packet extractor reads.
 */
public interface IPacket {

    /** A two-way call, answered by REPLY or ERROR with the same request id. */
    int REQUEST = 1;
    /** A one-way call. */
    int NOTIFY = 2;
    int REPLY = 3;
    /** A failed call; the body holds code and message. */
    int ERROR = 4;

    int getType();

    int getRequestId();

    int getObjectId();

    int getMethodId();

    IPacketInserter getPacketInserter();

    IPacketExtractor getPacketExtractor();

    /** The connection the packet goes or came over. */
    IConnection getConnection();

    void setConnection(IConnection connection);

    /**
     * Writes as much of the packet as the channel takes; true once all of it is written. A write
     * error is thrown unchecked.
     */
    boolean commit(WritableByteChannel channel);
}
