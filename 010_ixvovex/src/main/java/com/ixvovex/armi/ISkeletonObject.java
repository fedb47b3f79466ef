package com.ixvovex.armi;

/**
 * Server side of a remote interface: decodes request packets and calls the implementation.
 */
public interface ISkeletonObject extends IObject {

    MethodInfo getMethodInfo(String methodName);

    MethodInfo getMethodInfo(int methodId);

    void notifyPacket(int methodId, IPacketExtractor pe);

    void invokePacket(int methodId, IPacketExtractor pe, IPacketInserter pi) throws UserException;

    void setLogger(IEventLogger eventLogger);

    void deactivate();

    ICore getCore();

    boolean hasValidObjectID();

    void setLocalObjectId(int objId, ICore core);
}
