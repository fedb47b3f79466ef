package com.ixvovex.armi;

import com.ixvovex.net4j.ITransportProtocol;

import java.nio.ByteBuffer;

/**
 * One ARMI runtime: hosts skeleton objects, listens for and opens connections to other cores.
 */
public interface ICore {

    IConfig getConfig();

    void registerTransportProtocol(ITransportProtocol transportProtocol);

    /** Listens at the URI with the transport of its scheme. */
    IConnectionService startListenService(String uri);

    /** Gives the skeleton an object id, so other cores can call it. */
    void activate(ISkeletonObject skeletonObject);

    void deactivate(ISkeletonObject skeletonObject);

    IObjectRegistrar getObjectRegistrar();

    /** The register of the core at the URI, connecting to it if needed. */
    IObjectRegister getRemoteObjectRegister(String uri) throws TimeOutException;

    /** The object with the id at the other end of the connection. */
    IRemoteObject getRemoteObject(IConnection connection, int objectId);

    ByteBuffer storeRecord(IRecord record, String format);

    <T extends IRecord> T loadRecord(T record, ByteBuffer data, String format);

    /** Closes every connection and listen service. */
    void shutdown();
}
